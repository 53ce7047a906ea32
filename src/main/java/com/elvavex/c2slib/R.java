package com.elvavex.c2slib;

/**
 * Resource ids used by this library.
 */
public final class R {
	private R() { }

	public static final class string {
		private string() { }
		public static final int action_call=0x7f0a001f;
		public static final int action_copy=0x7f0a0020;
		public static final int action_delete=0x7f0a0021;
		public static final int action_edit=0x7f0a0022;
		public static final int action_sms=0x7f0a0023;
		public static final int button_troubleshooting=0x7f0a0024;
		public static final int confirm=0x7f0a0026;
		public static final int copyTo=0x7f0a0027;
		public static final int copyToSim=0x7f0a0028;
		public static final int delete=0x7f0a0029;
		public static final int done=0x7f0a002a;
		public static final int erasing=0x7f0a002b;
		public static final int error=0x7f0a002c;
		public static final int free=0x7f0a002d;
		public static final int full=0x7f0a002e;
		public static final int info=0x7f0a002f;
		public static final int label_accounts=0x7f0a0030;
		public static final int label_confirm_delete=0x7f0a0031;
		public static final int label_family_first=0x7f0a0032;
		public static final int label_limit=0x7f0a0033;
		public static final int label_suffix=0x7f0a0034;
		public static final int label_suffix_restrict=0x7f0a0035;
		public static final int label_translit=0x7f0a0036;
		public static final int menu_add=0x7f0a0037;
		public static final int menu_change_view=0x7f0a0038;
		public static final int menu_copyallTo=0x7f0a0039;
		public static final int menu_copyallToSim=0x7f0a003a;
		public static final int menu_erase=0x7f0a003b;
		public static final int menu_filter=0x7f0a003c;
		public static final int menu_filter_all=0x7f0a003d;
		public static final int menu_help=0x7f0a003e;
		public static final int menu_hide_checked=0x7f0a003f;
		public static final int menu_settings=0x7f0a0040;
		public static final int menu_show_checked=0x7f0a0041;
		public static final int permissions_error=0x7f0a0042;
		public static final int phone_error=0x7f0a0043;
		public static final int reading=0x7f0a0044;
		public static final int simErase=0x7f0a004d;
		public static final int sim_error=0x7f0a004e;
		public static final int tab_contacts=0x7f0a0050;
		public static final int tab_sim=0x7f0a0051;
		public static final int working=0x7f0a0052;
		public static final int writingTo=0x7f0a0053;
		public static final int writingToSim=0x7f0a0054;
	}
	
	public static final class layout {
		private layout() { }
		public static final int contactlistrow=0x7f09001c;
		public static final int settings_dialog=0x7f090030;
		public static final int simedit=0x7f090031;
		public static final int simlistrow=0x7f090032;
		public static final int accounts_dialog=0x7f09001b;
	}

	public static final class id {
		private id() { }
		public static final int CheckBoxConfirm=0x7f070002;
		public static final int CheckBoxFamily=0x7f070003;
		public static final int CheckBoxLimit=0x7f070004;
		public static final int CheckBoxSuffix=0x7f070005;
		public static final int CheckBoxSuffixRestrict=0x7f070006;
		public static final int CheckBoxTranslit=0x7f070007;
		public static final int LimitMinus=0x7f070009;
		public static final int LimitPlus=0x7f07000a;
		public static final int RelativeLayout01=0x7f07000e;
		public static final int ScrollView01=0x7f070011;
		public static final int Spinner=0x7f070012;
		public static final int limit_value=0x7f070048;
		public static final int name_edit=0x7f070055;
		public static final int number_edit=0x7f07005c;
		public static final int listCopiedIcon=0x7f07004b;
		public static final int listRow=0x7f07004d;
		public static final int listTypeIcon=0x7f07004e;
	}
	
	public static final class drawable {
		private drawable() { }
		public static final int action_contacts=0x7f060053;
		public static final int action_sim=0x7f060054;
		public static final int home=0x7f060055;
		public static final int mobile3=0x7f060057;		
		public static final int tab_contacts=0x7f060065;
		public static final int tab_sim=0x7f060066;
		public static final int unknown=0x7f060069;
		public static final int work4=0x7f06006a;
		public static final int ok=0x7f060064;
	}
}
