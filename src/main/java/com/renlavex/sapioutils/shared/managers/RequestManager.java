/*
 * Builds summary values for a set of requests and writes them into a caller's field map under
 * RequestId, RequestName and MultiplexInstructions. Each request's own fields come from a parallel
 * map list, while multiplex text comes from the request's IlluminaNextGenConfig children, read as
 * the inherited user.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RequestManager extends ManagerBase {

    public RequestManager(ManagerContext managerContext) {
        setManagerContext(managerContext);
    }

    /**
     * requestMaps must hold at least as many maps as requests, matched by index; extra maps are
     * ignored. Blank ids, names and instructions are skipped, and duplicates are kept.
     */
    public void setRequestAndMultiplexFields(Map<String, Object> fieldMapToSet, List<DataRecord> requests,
            List<Map<String, Object>> requestMaps) throws IoError, RemoteException, ServerException {
        List<String> requestIds = new ArrayList<String>();
        List<String> requestNames = new ArrayList<String>();
        List<String> multiplexInstructions = new ArrayList<String>();

        for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
            DataRecord request = requests.get(requestIndex);
            Map<String, Object> requestFields = requestMaps.get(requestIndex);

            String requestId = (String)requestFields.get("RequestId");
            if (!StringUtils.isBlank(requestId)) {
                requestIds.add(requestId);
            }

            String requestName = (String)requestFields.get("RequestName");
            if (!StringUtils.isBlank(requestName)) {
                requestNames.add(requestName);
            }

            DataRecord[] nextGenConfigs = request.getChildrenOfType("IlluminaNextGenConfig", user);

            for (DataRecord config : nextGenConfigs) {
                Map<String, Object> configFields = config.getFields(user);
                String instructions = (String)configFields.get("MultiplexInstructions");

                // Falls back to IsMultiplexed when no text is stored: true with SamplesPerLane 4
                // gives "Multiplexed - 4 Samples per Lane", false gives "Not Multiplexed", and
                // null leaves nothing to add.
                if (StringUtils.isBlank(instructions)) {
                    Boolean isMultiplexed = (Boolean)configFields.get("IsMultiplexed");
                    if (isMultiplexed != null) {
                        if (isMultiplexed) {
                            instructions = "Multiplexed - " + configFields.get("SamplesPerLane") + " Samples per Lane";
                        } else {
                            instructions = "Not Multiplexed";
                        }
                    }
                }

                if (!StringUtils.isBlank(instructions)) {
                    multiplexInstructions.add(instructions);
                }
            }
        }

        // Each list is joined with a comma and a space, so ids A and B become "A, B"; with no
        // requests, all three keys get an empty string.
        fieldMapToSet.put("RequestId", StringUtils.join(requestIds, ", "));
        fieldMapToSet.put("RequestName", StringUtils.join(requestNames, ", "));
        fieldMapToSet.put("MultiplexInstructions", StringUtils.join(multiplexInstructions, ", "));
    }

}
