package com.telbevex.tar;

/** Automatically generated file. DO NOT MODIFY */
public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static final int banner = 0x7f010000;
		public static final int icon = 0x7f010001;
	}

	public static final class raw {
		public static final int a_blue = 0x7f020000;
		public static final int a_cyan = 0x7f020001;
		public static final int a_magenta = 0x7f020002;
		public static final int a_red = 0x7f020003;
		public static final int a_white = 0x7f020004;
		public static final int a_yellow = 0x7f020005;
		public static final int ap2 = 0x7f020006;
		public static final int ap2_g = 0x7f020007;
		public static final int b_blue = 0x7f020008;
		public static final int b_cyan = 0x7f020009;
		public static final int b_green = 0x7f02000a;
		public static final int b_magenta = 0x7f02000b;
		public static final int b_red = 0x7f02000c;
		public static final int b_white = 0x7f02000d;
		public static final int b_yellow = 0x7f02000e;
		public static final int c0_tankace = 0x7f02000f;
		public static final int cloud = 0x7f020010;
		public static final int collide = 0x7f020011;
		public static final int engine = 0x7f020012;
		public static final int engine2 = 0x7f020013;
		public static final int fade = 0x7f020014;
		public static final int help = 0x7f020015;
		public static final int helptv = 0x7f020016;
		public static final int hit = 0x7f020017;
		public static final int map = 0x7f020018;
		public static final int miss = 0x7f020019;
		public static final int music2 = 0x7f02001a;
		public static final int music3 = 0x7f02001b;
		public static final int newslose = 0x7f02001c;
		public static final int newswin = 0x7f02001d;
		public static final int sher_trk = 0x7f02001e;
		public static final int sherman2 = 0x7f02001f;
		public static final int shermanm = 0x7f020020;
		public static final int shoot = 0x7f020021;
		public static final int shoot50 = 0x7f020022;
		public static final int sky = 0x7f020023;
		public static final int stinger = 0x7f020024;
		public static final int stinger5 = 0x7f020025;
		public static final int t34 = 0x7f020026;
		public static final int t34_trk = 0x7f020027;
		public static final int t34m = 0x7f020028;
		public static final int tiger = 0x7f020029;
		public static final int tigerm = 0x7f02002a;
		public static final int title = 0x7f02002b;
		public static final int truck = 0x7f02002c;
		public static final int truckm = 0x7f02002d;
		public static final int turret2 = 0x7f02002e;
	}

	public static final class string {
		public static final int app_name = 0x7f030000;
	}
}
