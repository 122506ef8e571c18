package com.calnofen.neo;

/** Resource IDs for the launcher icon and app name. */
public final class R {
	private R() {}

	public static final class drawable {
		public static int game_icon = 0x7f010000;

		private drawable() {}
	}

	public static final class string {
		public static int app_name = 0x7f020000;

		private string() {}
	}
}
