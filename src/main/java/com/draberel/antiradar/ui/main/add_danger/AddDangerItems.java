/*
 * Builds the fixed, ordered catalogue of danger kinds offered on the add-danger screen. The
 * constructor fills the list once through prepareDangers. Each entry is a placeholder Danger made
 * by dangerWithType, and most static-camera variants are told apart only by a flag. Callers use an
 * entry's list position as its type index, so the order of the add calls here decides which index
 * each choice gets.
 */
package com.draberel.antiradar.ui.main.add_danger;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.ArrayList;
import java.util.List;

public class AddDangerItems
{
  //---------- Variables ----------------------------
  private ArrayList<Danger> dangerList;
  
  
  //---------- Construction and Destruction ---------
  public AddDangerItems()
  {
    prepareDangers();
  }
  
  
  //---------- Accessors ----------------------------
  public List<Danger> getDangerList() {
    return  dangerList;
  }
  
  
  //---------- Other methods ------------------------
  private void prepareDangers() {
    dangerList = new ArrayList<Danger>();

    DangerType[] simpleTypes = new DangerType[] {DangerType.Ambush, DangerType.MobileCamera, DangerType.StaticCamera };
    for (DangerType dangerType : simpleTypes) {
      Danger danger = dangerWithType(dangerType);
      dangerList.add(danger);
    }

    // Several entries share DangerType.StaticCamera and differ only by the flag set afterwards.
    // Dropping a setFlag call would leave a second plain static camera beside the one at index 2.
    Danger crossroadControlDanger = dangerWithType(DangerType.StaticCamera);
    crossroadControlDanger.setFlag(DangerFlag.CrossroadControl);
    dangerList.add(crossroadControlDanger);
    
    Danger roadsideControlDanger = dangerWithType(DangerType.StaticCamera);
    roadsideControlDanger.setFlag(DangerFlag.RoadsideControl);
    dangerList.add(roadsideControlDanger);

    Danger publicTransportControlDanger = dangerWithType(DangerType.StaticCamera);
    publicTransportControlDanger.setFlag(DangerFlag.PublicTransportControl);
    dangerList.add(publicTransportControlDanger);

    Danger stoplineControlDanger = dangerWithType(DangerType.StaticCamera);
    stoplineControlDanger.setFlag(DangerFlag.StoplineControl);
    dangerList.add(stoplineControlDanger);

    Danger lorryControlDanger = dangerWithType(DangerType.StaticCamera);
    lorryControlDanger.setFlag(DangerFlag.LorryControl);
    dangerList.add(lorryControlDanger);
    
    Danger videoMonitoringDanger = dangerWithType(DangerType.VideoMonitoring);
    dangerList.add(videoMonitoringDanger);

    Danger dummyCameraDanger = dangerWithType(DangerType.DummyCamera);
    dangerList.add(dummyCameraDanger);

    Danger ongoingControlDanger = dangerWithType(DangerType.StaticCamera);
    ongoingControlDanger.setFlag(DangerFlag.OngoingControl);
    dangerList.add(ongoingControlDanger);

    Danger markingDanger = dangerWithType(DangerType.StaticCamera);
    markingDanger.setFlag(DangerFlag.Marking);
    dangerList.add(markingDanger);

    Danger crosswalkControlDanger = dangerWithType(DangerType.StaticCamera);
    crosswalkControlDanger.setFlag(DangerFlag.CrosswalkControl);
    dangerList.add(crosswalkControlDanger);

    Danger parkingDanger = dangerWithType(DangerType.StaticCamera);
    parkingDanger.setFlag(DangerFlag.Parking);
    dangerList.add(parkingDanger);

    // These follow the flagged and camera entries at indices 14 to 21.
    DangerType[] otherTypes = new DangerType[] {
        DangerType.Accident,
        DangerType.RoadWorks,
        DangerType.BadRoad,
        DangerType.DangerousCrosswalk,
        DangerType.SpeedBump,
        DangerType.DangerousCrossroads,
        DangerType.DangerousTurn,
        DangerType.RailwayCrossing,
    };
    for (DangerType dangerType : otherTypes) {
      Danger danger = dangerWithType(dangerType);
      dangerList.add(danger);
    }
  }

  /**
   * Every entry gets the zero coordinate, direction None and 0 as its last argument, so entries
   * differ only by type and any flag set afterwards.
   */
  private Danger dangerWithType(DangerType dangerType) {
    Coord emptyCoord = Coord.zeroCoord();
    return new Danger(dangerType, emptyCoord, DangerDirectionType.None, 0);
  }
}
