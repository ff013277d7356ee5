/** The lines of the dialogs that the scenes of stages 1, 3, 5 and 7 start (see Missions.SCRIPTS). */
class Dialogs {
	static void text() {
		GenerateResources.text(228, "Leader, submarines below. Stay low and keep your eyes on the water.",
				"Copy that. Wingmen, follow me in.");
		GenerateResources.text(230, "The castle is ahead. Their gunship is taking off!",
				"Take out its guns first, its hull is armoured.", "Understood. Going in.");
		GenerateResources.text(233, "The harbour lights are out. They know we are coming.",
				"Then we strike fast. Go!");
		GenerateResources.text(235, "The castle again... they rebuilt it in a month.",
				"Then we take it down again. For good.");
	}
}
