package stubs;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USSD engine, the host that loads the plug-ins (it can't be had here); it does
 * the engine's part and no more. Given a plug-in's class name, it creates that class by name,
 * reads one request JSON per line from standard input and prints for each: an action's map as
 * one JSON line; for a terminator, the reply of processUssdRequest, then on the next line what
 * processUssdResponse(request, reply) draws from it. All else goes to standard error.
 */
public class UssdEngine {

	public static void main(String[] args) throws Exception {
		PrintStream results = System.out;
		System.setOut(System.err);
		Object plugIn = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String request;
		while ((request = in.readLine()) != null) {
			if (request.isBlank())
				continue;
			if (plugIn instanceof UssdActionClassInterface) {
				results.println(gson.toJson(((UssdActionClassInterface) plugIn).processIntermediateAction(request)));
			} else {
				UssdSessionTerminatorInterface terminator = (UssdSessionTerminatorInterface) plugIn;
				String reply = terminator.processUssdRequest(request);
				results.println(reply);
				results.println(terminator.processUssdResponse(request, reply));
			}
		}
	}
}
