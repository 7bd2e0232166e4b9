/**
 * Supplies on-screen text as string literals: fixed menu, HUD and result labels come from
 * dedicated no-argument methods, while the indexed getters all read one shared table. Callers pick
 * table entries by position, so inserting or removing an entry shifts the meaning of every later
 * index for each indexed getter. Each returned string is a compile-time literal, so repeated calls
 * give the same interned instance.
 */
public final class GameText extends HudStrings
{
	/**
	 * Entries are grouped by position: help lines at 2 to 7, country names at 13 to 24, full names
	 * at 26 to 31, three-letter codes at 32 to 43, credit lines at 45 to 67, all-capitals names at
	 * 68 to 73 and short name forms at 74 to 79. Blank entries sit between groups and count toward
	 * positions like any other entry.
	 */
	private static final String messages[] = {
		"  ", "  ", "Press Joy Left or 4 to turn clockwise ", "Press Joy Right or 6 to turn anti-clockwise ", "Press Joy Down or 8 to brake ", "  ", "Starting a new season will NOT delete best times, but will delete previous season records ", "Player's name is always highlighted in league tables. ", "  ", "  ", 
		"  ", "  ", " ", "Japan ", "Hungary ", "Denmark ", "Germany ", "Italy ", "USA ", "France ", "China ", "Canada ", "Australia ", 
		"Scotland ", "Spain ", " ", "Charlie Nathers ", "Catalina Ramirez ", "Nami Tanaka ", 
			"Terrel Johnson ", "Otto Blixt ", "Natalia Kolenski  ", "JAP ", "HGY ", "DMK ", 
			"GER ", "ITA ", "USA ", "FRA ", "CHI ", "CAN ", "AUS ", "SCO ", "SPA ", "  ", "CREDITS. ", 
		"\251" + "2004-2005 ", " Example Studio Ltd. ", "All Rights Reserved. ", "  ", "www.studio.example ", "  ", "Managing Director ", 
		"Sam Carter ", "  ", "Technical ", "Robin Hale ", "Jordan Reeve ", "Chris Ellory ", "Pat Morrow ", "  ", "Art & Design ", 
		"Dana Whitby ", "Morgan Tate ", "Jamie Rowe ", "  ", "Music", "Casey Lund", "WHITEWATER ", 
		"LIGHTWAVE ", "HYDRO ", "BLACKBOX ", "OAKBANK ", "SILVERSEA ", "C. Nathers ", "C. Ramirez ", "N. Tanka ", "T. Johnson ", "O. Blixt ", 
		"N. Kolenski " };

	public GameText()
	{
	}

	/**
	 * getFullName, getShortName, getStageName, getHint, getTeamName, getCreditLine and
	 * getCourseCode all read the same table, so an index means the same entry through any of them.
	 * An index outside 0 to 79 throws.
	 */
	public final String getFullName(int i)
	{
		// Index 26 gives the first full name, and its short form sits 48 slots later at 74.
		return messages[i];
	}

	public final String getShortName(int i)
	{
		// Country names and their three-letter codes sit 19 slots apart, so 13 and 32 give "Japan
		// " and "JAP ", and 24 and 43 give "Spain " and "SPA ".
		return messages[i];
	}
	
	public final String lapsLabel()
	{
		return "Laps ";
	}
	
	public final String trackNameLabel()
	{
		return "Tracks Name ";
	}
	
	public final String opponentsLabel()
	{
		return "No. Opponents ";
	}

	public final String raceLabel()
	{
		return "Race ";
	}
	
	public final String posLabel()
	{
		return "Pos ";
	}
	
	public final String timeLabel()
	{
		return "Time ";
	}
	
	public final String goLabel()
	{
		return "Go ";
	}

	public final String getStageName(int i)
	{
		return messages[i];
	}

	public final String keyLabel()
	{
		return "Key ";
	}
	
	public final String courseLabel()
	{
		return "Course ";
	}

	public final String getHint(int i)
	{
		// Indices 2 to 4 hold the control help, 5 is blank and 6 and 7 hold season notes, so
		// looping from 2 to 7 shows one empty line.
		return messages[i];
	}		

	public final String fullNameLabel()
	{
		return "Full Name ";
	}

	public final String continueLabel()
	{
		return "Continue ";
	}

	public final String totalLabel()
	{
		return "Total ";
	}
	
	public final String pointsLabel()
	{
		return "Points ";
	}
	
	public final String riderHeaderLabel()
	{
		// Unlike the other labels this one carries several trailing spaces rather than one, so
		// text drawn right after it starts further along.
		return "Rider       ";
	}
	
	public final String raceResultsLabel()
	{
		return "Race Results ";
	}
	
	public final String championshipTableLabel()
	{
		return "Championship Table ";
	}
	
	public final String bestLapLabel()
	{
		return "Best Lap ";
	}

	public final String getTeamName(int i)
	{
		// Indices 68 to 73 hold the all-capitals names.
		return messages[i];
	}
	
	public final String readyLabel()
	{
		return "READY ";
	}
	
	public final String steadyLabel()
	{
		return "STEADY ";
	}
	
	public final String goCapsLabel()
	{
		return "GO ";
	}
	
	public final String otherGamesLabel()
	{
		return "OTHER EXAMPLE STUDIO GAMES ";
	}
	
	public final String climberLabel()
	{
		return "Climber X ";
	}
	
	public final String seasonOptionsLabel()
	{
		return "SEASON OPTIONS ";
	}

	public final String getCreditLine(int i)
	{
		// Indices 45 to 67 form the credits block, blank entries included, with its heading at 45.
		return messages[i];
	}

	public final String storyText()
	{
		return "Join the Mountain Rescue Team on hazardous missions, of addictive fast paced climbing action. Battle the elements; survive waterfalls, avoid the deadly rock falls and dangerous wildlife. Don't lose your grip or your nerve in this action packed platform adventure. Scale the heights and rescue the injured to be the hero! ";
	}
	
	public final String getCourseCode(int i)
	{
		// Any table index works here; 40, for example, gives "CAN ".
		return messages[i];
	}

	public final String backLabel()
	{
		return "Back ";
	}
	
	public final String exitLabel()
	{
		return "Exit ";
	}

	public final String noLabel()
	{
		return "No ";
	}
	
	public final String selectLabel()
	{
		return "Select ";
	}
	
	public final String yesLabel()
	{
		return "Yes ";
	}

	public final String finishedLabel()
	{
		return "FINISHED ";
	}
	
	public final String deleteLeaguesWarning()
	{
		return "This will delete previous leagues and results. ";
	}

	public final String bestTimesLabel()
	{
		return "BEST TIMES ";
	}

	public final String exitCapsLabel()
	{
		return "EXIT ";
	}

	public final String championLabel()
	{
		return "CHAMPION ";
	}

	public final String seasonCompleteLabel()
	{
		return "Season Complete ";
	}

	public final String weatherOnLabel()
	{
		return "WEATHER ON ";
	}
	
	public final String weatherOffLabel()
	{
		return "WEATHER OFF ";
	}

	public final String creditsLabel()
	{
		return "CREDITS ";
	}

	public final String helpLabel()
	{
		return "HELP ";
	}

	public final String loadingLabel()
	{
		return "LOADING... ";
	}

	public final String riderSelectionLabel()
	{
		return "RIDER SELECTION ";
	}
	
	public final String eraseDataLabel()
	{
		return "ERASE ALL DATA ";
	}
	
	public final String startNewSeasonLabel()
	{
		return "START NEW SEASON ";
	}
	
	public final String optionsLabel()
	{
		return "OPTIONS ";
	}
	
	public final String pausedLabel()
	{
		return "PAUSED ";
	}
	
	public final String quickRaceLabel()
	{
		return "QUICK RACE ";
	}
	
	public final String quitLabel()
	{
		return "QUIT ";
	}
	
	public final String seasonLabel()
	{
		return "SEASON ";
	}
	
	public final String soundOffLabel()
	{
		return "SOUND OFF ";
	}
	
	public final String soundOnLabel()
	{
		return "SOUND ON ";
	}
	
	public final String areYouSureLabel()
	{
		return "ARE YOU SURE? ";
	}
	
	public final String startNextRaceLabel()
	{
		return "START NEXT RACE ";
	}
	
	public final String viewLeagueLabel()
	{
		return "VIEW LEAGUE ";
	}
	
	public final String viewLastResultsLabel()
	{
		return "VIEW LAST RACE RESULTS ";
	}
	
	public final String buoysOnLabel()
	{
		return "BOUYS ON ";
	}
	
	public final String buoysOffLabel()
	{
		return "BOUYS OFF ";
	}
	
	/**
	 * Ordinal labels exist only for first to third in this class.
	 */
	public final String firstLabel()
	{
		return "1st ";
	}
	
	public final String secondLabel()
	{
		return "2nd ";
	}
	
	public final String thirdLabel()
	{
		return "3rd ";
	}
	
	public final String continueCurrentSeasonLabel()
	{
		return "CONTINUE CURRENT SEASON ";
	}
}
