package com.quaralin.android.shutup;

/** Android resource short-hand class */
public final class R
{
	public static final class attr {}
	
	public static final class drawable
	{
		public static final int icon    = 0x7f020000;
		public static final int shutup3 = 0x7f020001;
	}
	
	public static final class id
	{
		public static final int BottomLayout        = 0x7f060006;
		public static final int BottomLeftSpacer    = 0x7f060007;
		public static final int MiddleLayout        = 0x7f060002;
		public static final int MiddleLeftSpacer    = 0x7f060003;
		public static final int MiddleRightSpacer   = 0x7f060005;
		public static final int RootLayout          = 0x7f060000;
		public static final int SensitivitySlider   = 0x7f060004;
		public static final int QuaralinButton         = 0x7f060008;
		public static final int TopSpacer           = 0x7f060001;
	}
	
	public static final class layout
	{
		public static final int main = 0x7f030000;
	}
	
	public static final class raw
	{
		public static final int shutup = 0x7f040000;
	}
	
	public static final class string
	{
		public static final int app_name = 0x7f050001;
		public static final int hello    = 0x7f050000;
	}
}
