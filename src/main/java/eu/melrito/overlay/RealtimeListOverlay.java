/*
 * Keeps one RealtimeOverlay per unit id in a map. set replaces the entry for an id, and get
 * returns null for an unknown id. clear calls clear on every overlay but leaves all entries in the
 * map.
 */
package eu.melrito.overlay;

import java.util.HashMap;
import java.util.Map;

public class RealtimeListOverlay {
    
    public Map<Integer,RealtimeOverlay> realtimeList = new HashMap<>();
    
    public void setRealtimeList(Map<Integer,RealtimeOverlay> list){
        this.realtimeList = list;
    }
    
    public Map<Integer,RealtimeOverlay> getRealtimeList(){
        return this.realtimeList;
    }
    
    public RealtimeOverlay get(int unitId){
        return realtimeList.get(unitId);
    }
    
    public void set(Integer unitId, RealtimeOverlay realtimeOverlay){
        realtimeList.remove(unitId);
        realtimeList.put(unitId, realtimeOverlay);
    }
    
    public void clear(){
        for(RealtimeOverlay ro : realtimeList.values()){
            ro.clear();
        }
    }
}
