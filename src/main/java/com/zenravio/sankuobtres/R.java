package com.zenravio.sankuobtres;

public final class R {

	private R() {}

	public static final class string {
		
		public static final int app_name = 2131427402;
		
		private string() {}
	}
}
