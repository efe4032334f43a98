// Stand-in for the server framework's PersistenceInitializer: only the member this tool calls.
package com.adventnet.persistence;

import java.io.File;

public class PersistenceInitializer {

	public static String getDBParamsFilePath() {
		return System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf";
	}
}
