/*
 * Drives a multi-step USSD prompt sequence: processIntermediateAction reads the step index out of
 * the engine's PROCESS value, and processCurAction looks up that entry in a fixed flow table and
 * returns its prompt together with the key for the following step. The returned key has the same
 * "#n_FIDJ_1" shape that the parser reads, so feeding it back as PROCESS advances one entry.
 */
package com.velsalin.new_ussd.simplicita;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class Action extends UssdActionClassInterface {

    static Logger logger = new Action().doLog();

    private Logger doLog() {
        return getLogger("Simplicita Action");
    }


    /**
     * @param json request from the USSD engine; its "PROCESS" entry holds the current step, e.g. "#2_FIDJ_1"
     * @return the prompt under "TMSG" and the key of the next step
     */
    public TreeMap<String, String> processIntermediateAction(String json) {
        logger.info("Json received:: " + json);
        TreeMap<String, String> result = new TreeMap<>();
        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(json, Map.class);
            String process = map.containsKey("PROCESS") ? map.get("PROCESS") : "";
            int count = -1;
            // Each entry is "type#menu|text#..."; only "A#I" entries are turned into prompts, so
            // the final "T" entry yields an empty map.
            String[] flow = {"A#I|Please enter your first name#0#0",
                    "A#I|Please enter your last name#0#0",
                    "A#I|Please enter your middle name#1#0",
                    "A#I|Please enter your age#0#0",
                    "A#I|Please enter your favorite colour#0#1",
                    "T|Hello {0} {2} {1}! You are {3} years old and {4} is your favorite colour. Nice to meet you!"
            };
            if (process.isEmpty()) count = 0;
            else {
                // "#2_FIDJ_1" splits into "" and "2_FIDJ_1", then "_" leaves "2", so count is 2; a
                // value without "#" or a non-numeric index throws and the catch returns an empty
                // map.
                String[] processParts = process.split("#");
                String countPart = processParts[1];
                String[] flowParts = countPart.split("_");
                count = Integer.parseInt(flowParts[0]);
            }
            result = processCurAction(count, flow);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return result;
    }


    private TreeMap<String, String> processCurAction(int curActIndex, String[] flow) {
        TreeMap<String, String> result = new TreeMap<>();
        String curAction = flow[curActIndex];
        String[] curActionParts = curAction.split("\\|");
        String menuTypeStr = curActionParts[0];
        String actionDetailsStr = curActionParts[1];
        String[] menuTypeParts = menuTypeStr.split("#");
        String[] actionDetailParts = actionDetailsStr.split("#");
        String actionType = menuTypeParts[0];
        String menuType = menuTypeParts.length > 1 ? menuTypeParts[1] : "";
        if (actionType.equals("A")) {
            if (menuType.equals("I")) {
                result.put("TMSG", actionDetailParts[0]);
                // Index 0 emits key "#1_FIDJ_1"; an index past the table throws
                // ArrayIndexOutOfBoundsException, which the caller catches.
                result.put("#" + (curActIndex + 1) + "_FIDJ_1", "");
            }
        }
        return result;
    }

}
