/*
 * Holds a list of airings built from two JSON shapes. One is a channel schedule under
 * "schedule.scheduleList", where each entry also receives the enclosing schedule object as its
 * channel data. The other is the "franchise.assets" airings, which can copy channel fields from a
 * given item. Both loaders append to the existing contents. An entry that fails to build is
 * skipped silently, while a missing top-level key is logged and adds nothing.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule extends ArrayList<ScheduleItem> {

    private static final long serialVersionUID = 1L;
    
    public Schedule() {
        super();
    }
    
    public Schedule(JSONObject data) {
        super();
        load(data);
    }
    
    public void load(JSONObject data) {
        try {
            JSONObject   schedule = data.getJSONObject("schedule");
            JSONArray scheduleList = schedule.getJSONArray("scheduleList");
            for (int i = 0; i < scheduleList.length(); i++) {
                try {
                    add(new ScheduleItem(scheduleList.getJSONObject(i), schedule));
                } catch (Exception e) { }
            }
        } catch (Exception e) { Utils.LogToSystem(e); }
    }
    
    /**
     * Loads the airings without channel data.
     */
    public void loadAirings(JSONObject data) {
    	loadAirings(data, null);
    }
    public void loadAirings(JSONObject data, ScheduleItem sourceScheduleItem) {
        try {
            JSONObject franchise = data.getJSONObject("franchise");
            JSONArray assetsList = franchise.getJSONArray("assets");
            for (int i = 0; i < assetsList.length(); i++) {
                try {
                	ScheduleItem scheduleItem = new ScheduleItem();
                	scheduleItem.loadAiring(assetsList.getJSONObject(i));
                	if (sourceScheduleItem != null) {
                		scheduleItem.loadChannelData(sourceScheduleItem);
                	}
                    add(scheduleItem);
                } catch (Exception e) { }
            }
        } catch (Exception e) { Utils.LogToSystem(e); }
    }
    
    /**
     * Both comparisons are strict, so an item that starts exactly at currentDateTime is not
     * matched. The first match in list order wins, and null means no item spans the time.
     */
    public ScheduleItem getCurrentItem(Date currentDateTime) {
        ScheduleItem         item = null;
        for (ScheduleItem check_item : this) {
            if (check_item.startTime().before(currentDateTime) && check_item.endTime().after(currentDateTime)) {
                item = check_item;
                break;
            }
        }
        return item;
    }
    
    /**
     * Replaces the contents with the same item objects as the given schedule; passing null leaves
     * this list empty.
     */
    public void assign(Schedule schedule) {
        clear();
        if (schedule != null) {
            for (ScheduleItem schedule_item : schedule) {
                add(schedule_item);
            }
        }
    }

}
