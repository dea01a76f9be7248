/*
 * Parses the workstation reply into a list of WorkStationBean modules and the total unread count
 * across them. The Result is parsed and stored first, and the data array is read only when it is
 * OK, one module per element, so a failed reply gives an empty list and a total of 0. Any
 * JSONException, such as one from a missing required key, becomes AppException.json.
 */
package com.almelia.yidudao.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkStationList extends Entity{
    /**
     * Starts empty and the parser appends to it, so it is non-null unless the setter replaces it.
     */
    private List<WorkStationBean> workStationList = new ArrayList<WorkStationBean>();

    private Result validate;

    /**
     * Sum of the unread values of all parsed modules, so modules with 2 and 3 give 5.
     */
    private int workstationUnread;

    public List<WorkStationBean> getWorkStationList() {
        return workStationList;
    }

    public void setWorkStationList(
            List<WorkStationBean> workStationList) {
        this.workStationList = workStationList;
    }

    public Result getValidate() {
        return validate;
    }

    public void setValidate(Result validate) {
        this.validate = validate;
    }

    public int getWorkstationUnread() {
        return workstationUnread;
    }

    public void setWorkstationUnread(int workstationUnread) {
        this.workstationUnread = workstationUnread;
    }

    public static WorkStationList parseWorkStationList(
            String result) throws AppException {
        WorkStationList slist = new WorkStationList();
        try {
            JSONObject jsonObject = new JSONObject(result);

            Result res = Result.parse(jsonObject);
            slist.validate = res;
            int wUnread = 0;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int j = 0; j < jsonArray.length(); j++) {
                    WorkStationBean workStation = new WorkStationBean();
                    JSONObject moduleJson = (JSONObject) jsonArray.opt(j);

                    if(moduleJson.has("subData")){
                        JSONArray subData = moduleJson
                                .getJSONArray("subData");

                        Gson gson = new Gson();
                        // Gson maps the sub-entries onto WorkStationBaseBean by field name before
                        // the emptiness check below, so an empty subData array leaves the module's
                        // list null rather than empty.
                        List<WorkStationBaseBean> subList =gson.fromJson(subData.toString(),
                                new TypeToken<List<WorkStationBaseBean>>(){}.getType());

                        if (subData != null && subData.length() > 0) {
                            workStation.setSubData(subList);
                        }
                    }

                    // moduleName, backgroudImg, icon and unread are required and throw when
                    // absent; url is optional and stays unset when it is missing.
                    workStation.setModuleName(moduleJson.getString("moduleName"));
                    if(moduleJson.has("url")){
                        workStation.setUrl(moduleJson.getString("url"));
                    }
                    workStation.setBackgroudImg(moduleJson.getString("backgroudImg"));
                    workStation.setIcon(moduleJson.getString("icon"));
                    int unread = moduleJson.getInt("unread");
                    workStation.setUnread(unread);
                    wUnread += unread;
                    slist.getWorkStationList().add(workStation);
                }
                slist.setWorkstationUnread(wUnread);
            }
            return slist;
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }


}
