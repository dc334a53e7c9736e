/*
 * Service subclass that Config.getServiceClass loads by name in the full build.
 */
package com.draberel.antiradar;

import com.draberel.antiradar.logic.system.AntiradarService;

public class FullAntiradarService extends AntiradarService {
}
