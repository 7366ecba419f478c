/*
 * Returns a user id kept in the WFPrefs preferences, created once as a random UUID. It also copies
 * that id into the settings table while the table's userId is empty.
 */
package org.apache.wildflower.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SettingsHelper {
	public static String getUserId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("WFPrefs", Context.MODE_PRIVATE);
		String userID = sp.getString("userid", "");
		if (userID.equals("")) {
		    userID = UUID.randomUUID().toString();
		    
		    SharedPreferences.Editor ed = sp.edit();
			ed.putString("userid", userID);
			ed.commit();
		}
		
		SqlAdapter sql = SqlAdapter.getInstance(context);
		if(!sql.isUserIdSaved){
			String storedUserId  = sql.getUserId();
			// Null means there is no settings row or the query failed, so nothing is written and
			// the check runs again on the next call.
			if(storedUserId != null)
			{
				if(storedUserId.isEmpty()){
					sql.saveUserId(userID);
				} else{
					sql.isUserIdSaved = true;
				}
			} 
		}
		
		return userID;
	}
}
