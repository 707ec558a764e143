/*
 * Drives a multi-step USSD menu by carrying the user's path in one state string,
 * "REQUESTS#VALUES". The string may carry an option letter and '|' in front and the _FIDJ_2 marker
 * at the end. Requests and values are comma-separated lists kept in step. On an empty USER state
 * it seeds "SERVICE#<service>", looks the caller up through findUser and builds the main options
 * from the JSON reply; otherwise processUserRequest reacts to the last value chosen. addNewRequest
 * and addNewValue extend the state, getBackCode derives the Go Back state, and each option key
 * embeds the state that option leads to.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VerifyUser extends UssdActionClassInterface {
	/**
	 * An instance is created at class load only to call doLog, which asks the inherited getLogger
	 * for the named logger.
	 */
	static Logger log = new VerifyUser().doLog();

	private Logger doLog() {
		return getLogger("VERIFY_USER");
	}// ..end of doLog()..

	public static void main(String[] args) {

	}//--end of main()..

	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("json received:: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();
		try {
			// Parse json to map and get the useful fields
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			// A missing MSISDN throws here, and the catch below leaves the result empty.
			String mobile = params.get("MSISDN").split(Pattern.quote("***"))[0];

			String service = params.containsKey("SERVICE") ? params.get("SERVICE") : "";
			String userRequest = params.containsKey("USER") ? params.get("USER") : "";
			// Go Back to the service's menu leaves only the SERVICE request, so it starts over.
			if(userRequest.matches(".*\\|SERVICE#[^,]*")) userRequest = "";
			// parse for previous selections...
			if(userRequest.isEmpty()){
				// Example: SERVICE "A|S" gives "SERVICE#_FIDJ_2", then "SERVICE#S_FIDJ_2" after
				// addNewValue; a SERVICE without '|' throws on the split and returns an empty map.
				userRequest = addNewRequest("SERVICE", userRequest, false);
				log.info("New Request Added. User Request:: "+userRequest);
				String gotService = service.split("\\|")[1];
				userRequest = addNewValue(gotService, userRequest, false);
				log.info("New Value Added. User Request:: "+userRequest);
				String[] response = findUser(mobile);
				// response[1] must be a JSON object with a boolean "exist", or the exception
				// reaches the catch above.
				result = processUserSearchResults(response[1], service, userRequest);
			}else{
				result = processUserRequest(userRequest);
			}//..end if..
		} catch (Exception e) {
			log.error(e, e);
		} // ..end try..

		return result; 
	}//..end of processIntermediateAction()..

	private String[] findUser(String mobile) {
		// Index 0 holds the request sent and index 1 the reply; both are logged before returning.
		String[] response = APICall.verifyUserDemoKwanso(mobile);
		log.info("Kwanso Request: "+response[0]);
		log.info("Kwanso Response: "+response[1]);
		
		return response;
	}//..end of findUser()..

	private TreeMap<String, String> processUserSearchResults(String response, String service, String userRequest) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		if(!service.isEmpty()){
			// Example: "A|S_FIDJ_2" becomes "S", so it can be compared with the service names in
			// the reply.
			service = checkFlowID(service.split("\\|")[1], "_FIDJ_2");
		}//..end if..
		
		JsonParser jsonParser = new JsonParser();
		JsonObject respJson = jsonParser.parse(response).getAsJsonObject();
		boolean exist = respJson.get("exist").getAsBoolean();
		
		if(exist){
			//Check if user is registered for the service...
			JsonObject resultObj = respJson.get("result").getAsJsonObject();
			String usrname = resultObj.get("name").getAsString();
			JsonArray servicesArray = resultObj.get("services").getAsJsonArray();
			
			boolean serviceFound = false;
			// Case-insensitive, stops at the first services[].name equal to the chosen service.
			for(int i = 0; i < servicesArray.size(); i++){
				JsonObject curServObj = servicesArray.get(i).getAsJsonObject();
				String curServName = curServObj.get("name").getAsString();
				
				if(service.equalsIgnoreCase(curServName)){
					serviceFound = true;
					break;
				}//..end if..
			}//..end for..
			if(!serviceFound){
				userRequest = addNewRequest("MAINOPTIONS", userRequest, false);
				userRequest = addNewValue("REGISTER", userRequest, false);
				// Example: from "SERVICE#S_FIDJ_2" the Register key becomes
				// "A|SERVICE,MAINOPTIONS#S,REGISTER_FIDJ_2".
				result.put("A|"+userRequest, "Register");
				result.put("Z|BACK_FIDJ_1", "Go Back");
				result.put("TMSG", "Sorry. You have not registerd for "+service+"~");
				return result;
			}//..endif..
			//Navigate Next Option...
			if(service.equalsIgnoreCase("kwanso")){
				String talkDocReq = userRequest;
				String trackBPReq = userRequest;
				String depoReq = userRequest;
				
				// With isFinal true the marker is dropped, e.g. "SERVICE,MAINOPTIONS#S,Talk to a
				// Doctor"; Deposit keeps it, and Deposit is one of the two values
				// processUserRequest acts on.
				talkDocReq = addNewRequest("MAINOPTIONS", talkDocReq, true);
				talkDocReq = addNewValue("Talk to a Doctor", talkDocReq, true);
				
				trackBPReq = addNewRequest("MAINOPTIONS", trackBPReq, true);
				trackBPReq = addNewValue("Track My BP", trackBPReq, true);
				
				depoReq = addNewRequest("MAINOPTIONS", depoReq, false);
				depoReq = addNewValue("Deposit", depoReq, false);
				
				result.put("A|"+talkDocReq, "Talk to a Doctor.");
				result.put("B|"+trackBPReq, "Track my BP");
				result.put("C|"+depoReq, "Deposit");
				result.put("TMSG", "Please select an option~ ");
			}else if(service.equalsIgnoreCase("kwanso plus")){			
				String kSaveReq = userRequest;
				String wifeReq = userRequest;
				String depoReq = userRequest;
				String finReq = userRequest;
				
				kSaveReq = addNewRequest("MAINOPTIONS", kSaveReq, true);
				kSaveReq = addNewValue("Kwanso Save", kSaveReq, true);
				
				wifeReq = addNewRequest("MAINOPTIONS", wifeReq, true);
				wifeReq = addNewValue("Kwanso Wife and Children", wifeReq, true);
				
				depoReq = addNewRequest("MAINOPTIONS", depoReq, false);
				depoReq = addNewValue("Deposit", depoReq, false);
				
				finReq = addNewRequest("MAINOPTIONS", finReq, true);
				finReq = addNewValue("Other Financial Services", finReq, true);
				
				result.put("A|"+kSaveReq, "Kwanso Save.");
				result.put("B|"+depoReq, "Deposit");
				result.put("C|"+wifeReq, "Kwanso Wife and Children");
				result.put("D|"+finReq, "Other Financial Services");
			}//..end if..
			// These puts replace any TMSG set in the branches above, so the welcome text is what
			// returns.
			result.put("Z|BACK_FIDJ_1", "Go Back");
			result.put("TMSG", "Welcome "+usrname+".~ Please select an option~ ");
		}else{
			// A caller not found at all gets the same Register state as one missing the service.
			userRequest = addNewRequest("MAINOPTIONS", userRequest, false);
			userRequest = addNewValue("REGISTER", userRequest, false);
			result.put("A|"+userRequest, "Register");
			result.put("Z|BACK_FIDJ_1", "Go Back");
			result.put("TMSG", "Sorry. You have not registerd for "+service);
		}//..end if..
		return result;
	}//..end of processUserSearchResults()..
	
	private TreeMap<String, String> processUserRequest(String userRequest) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		String message = "User request not found.";
		boolean onlyMsg = true;
		
		if(!userRequest.isEmpty()){
			log.info("Full User rerquest String:: "+userRequest);
			// The state must contain both '|' and '#'; otherwise the exception propagates to
			// processIntermediateAction's catch and an empty map is returned.
			String requestStr = userRequest.split("\\|")[1];
			String[] reqValPair = requestStr.split("#");
			String[] requests = reqValPair[0].split(",");
			String[] values = reqValPair[1].split(",");
			// The current step is the last request, and its value sits at the same index in the
			// values list.
			int curReqIndex = requests.length-1;
			String curRequest = requests[curReqIndex];
			log.info("Current Request:: "+curRequest);
			
			if(curRequest.isEmpty()){
				message = "No request selected for processing.";
			}else{
				// When the last request has no value yet, the default message is kept.
				if(values.length > curReqIndex){
					String curValue = checkFlowID(values[curReqIndex], "_FIDJ_2");
					log.info("Current Value:: "+curValue);
					if(curValue.equalsIgnoreCase("register")){
						message = "Enter Full name: ~";
						// Example: "A|SERVICE,MAINOPTIONS#S,REGISTER_FIDJ_2" becomes
						// "SERVICE,MAINOPTIONS,NAME#S,REGISTER", stored as a bare key with no
						// letter prefix.
						userRequest = addNewRequest("NAME", userRequest, true);
						
						result.put(userRequest, "");
						onlyMsg = false;
					}else if(curValue.equalsIgnoreCase("deposit")){
						message = "Please select the product you want to make a deposit for~";
						
						String kHealthOpt = userRequest;
						String familyOpt = userRequest;
						String kSaveOpt = userRequest;
						
						// Example: from "B|SERVICE,MAINOPTIONS#S,Deposit_FIDJ_2" this yields
						// "SERVICE,MAINOPTIONS,PRODUCT#S,Deposit,Kwanso Health_FIDJ_2".
						kHealthOpt = addNewRequest("PRODUCT", kHealthOpt, false);
						kHealthOpt = addNewValue("Kwanso Health", kHealthOpt, false);
						
						familyOpt = addNewRequest("PRODUCT", familyOpt, false);
						familyOpt = addNewValue("Kwanso TS Family", familyOpt, false);

						kSaveOpt = addNewRequest("PRODUCT", kSaveOpt, false);
						kSaveOpt = addNewValue("Kwanso Save", kSaveOpt, false);
						
						result.put("A|"+kHealthOpt, "Kwanso Health");
						result.put("B|"+familyOpt, "Kwanso TS Family");
						result.put("C|"+kSaveOpt, "Kwanso Save");
						
						// For the Deposit example the back code is "SERVICE#S_FIDJ_2", a
						// SERVICE-only state that processIntermediateAction treats as a fresh
						// start.
						String backCode = getBackCode(userRequest);
						
						result.put("Z|"+backCode, "Go Back");
						onlyMsg = false;
					}//..end if..
				}//..end if..
			}//..end if..
		}//..end if..
		result.put("TMSG", message);
		// With no options added, an empty key and value go in beside TMSG, the same pair
		// WelcomeUser returns with its plain greeting.
		if(onlyMsg)
			result.put("", "");
		
		return result;
	}//..end of processUserRequest()...
	
	/**
	 * Blanks the last request, joins the rest without commas, drops the last input, and ends the
	 * inputs with the _FIDJ_2 flow marker.
	 */
	private String getBackCode(String userRequest){
		String[] requestsPlusPrefix = userRequest.split("\\|");
		String requestsCode = requestsPlusPrefix[1];
		String[] requestsInputsSplit = requestsCode.split("#");
		String requests = requestsInputsSplit[0];
		String inputs = requestsInputsSplit[1];
		
		String[] requestsSplit = requests.split(",");
		String curRequest = requestsSplit[requestsSplit.length-1];
		
		// The bounds let this loop run once, blanking only the last request.
		for(int i = requestsSplit.length-1; i > requestsSplit.length-2; i--){
			System.out.println("i = "+i);
			requestsSplit[i] = "";
		}//..end for..
		
		StringBuilder requestBuilder = new StringBuilder("");
		for(int i = 0; i < requestsSplit.length; i++){
			requestBuilder.append(requestsSplit[i]);
		}//..end for..
		String newRequest = requestBuilder.toString();
		inputs = checkFlowID(inputs, "_FIDJ_2");
		// With no comma left, lastIndexOf gives -1, Math.max turns it into 0, and inputs becomes
		// empty.
		inputs = inputs.substring(0, Math.max(inputs.lastIndexOf(","), 0));
		String code = newRequest+"#"+inputs+"_FIDJ_2";
		
		return code;
	}
	
	/**
	 * Strips any letter prefix, appends the request to the request list and keeps the values with
	 * the marker removed, so the new request has no value yet. The marker is re-added unless
	 * isFinal. An empty state gives "request#_FIDJ_2".
	 */
	private String addNewRequest(String request, String userRequest, boolean isFinal){
		//Add new request to full string here
		log.info("userRequest:: "+userRequest);
		String flowID = "_FIDJ_2";
		boolean emptyCurReq = false;
		if(userRequest.isEmpty()){
			emptyCurReq = true;
		}//..end if..
		String requestsCode = userRequest; 
		if(!emptyCurReq){
			if(hasPipe(userRequest)){
				String[] requestsPlusPrefix = userRequest.split("\\|");
				requestsCode = requestsPlusPrefix[1];
			}//..end if..
			String[] requestsInputsSplit = requestsCode.split("#");
			String requests = requestsInputsSplit[0];
			// A state with nothing after '#' has no index 1 and throws here.
			String inputs = requestsInputsSplit[1];
			inputs = checkFlowID(inputs, flowID);
			
			if(isFinal){
				flowID = "";
			}//..end if..
			return requests+","+request+"#"+inputs+flowID;
		}else{
			return request+"#_FIDJ_2";
		}//..end if..
	}//..end of addNewRequest()..
	
	/**
	 * Appends value to the values list after cutting at the first marker, omitting the comma when
	 * the list is empty. An empty state skips the parsing and yields "#,value_FIDJ_2" whatever
	 * isFinal is.
	 */
	private String addNewValue(String value, String userRequest, boolean isFinal){
		//Add new request value to full string here
		String requestsCode = userRequest;
		String flowID = "_FIDJ_2";
		String requests = "", inputs = "", commaStr = ",";
		if(!userRequest.isEmpty()){
			if(hasPipe(userRequest)){
				String[] requestsPlusPrefix = userRequest.split("\\|");
				requestsCode = requestsPlusPrefix[1];
			}//..end if..
			
			String[] requestsInputsSplit = requestsCode.split("#");
			requests = requestsInputsSplit[0];
			inputs = requestsInputsSplit[1];
			int nextFlowID = inputs.indexOf("_FIDJ_2");
			if(nextFlowID> -1){
				inputs = inputs.substring(0, nextFlowID);
			}//..end if..
			
			if(inputs.isEmpty()){
				commaStr = "";
			}//..end if..
			
			if(isFinal){
				flowID = "";
			}//..end if..
		}//..end if..
		
		return requests+"#"+inputs+commaStr+value+flowID;
	}//..end of addNewValue()..
	
	//Util methods
	private boolean hasPipe(String fullStr){
		if(fullStr.contains("|")){
			return true;
		}//..end if..
		return false;
	}//..end of hasPipe()..
	
	/**
	 * Cuts at the first occurrence of the marker and drops everything after it, e.g.
	 * "S,REGISTER_FIDJ_2" becomes "S"+",REGISTER"; a string without it comes back unchanged.
	 */
	private String checkFlowID(String inputs, String flowIDStr){
		int nextFlowID = inputs.indexOf(flowIDStr);
		if(nextFlowID> -1){
			return inputs.substring(0, nextFlowID);
		}//..end if..
		return inputs;
	}//..end of checkFlowID()..
}// ..end of class..
