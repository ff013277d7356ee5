/** The lines of the dialogs that the scripted scenes start, in the string table. */
class Dialogs {
	static void text() {
	}
}
