package com.evsafen.cloud;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background480x320=0x7f020001;
        public static final int default2=0x7f020002;
        public static final int greenhorizontal44x144=0x7f020003;
        public static final int greenvertical44x144=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int icon_114=0x7f020006;
        public static final int icon_44=0x7f020007;
        public static final int icon_72=0x7f020008;
        public static final int redhorizontal44x144=0x7f020009;
        public static final int redvertical44x144=0x7f02000a;
        public static final int redyellowhorizontal44x144=0x7f02000b;
        public static final int redyellowvertical44x144=0x7f02000c;
        public static final int rightarrow=0x7f02000d;
        public static final int yellowhorizontal44x144=0x7f02000e;
        public static final int yellowvertical44x144=0x7f02000f;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f050001;
        public static final int ScrollView01=0x7f050000;
        public static final int TextView01=0x7f05000a;
        public static final int TextView02=0x7f05000c;
        public static final int btnAll=0x7f050017;
        public static final int btnCancel=0x7f050018;
        public static final int btnClearAlerts=0x7f050009;
        public static final int btnHelp=0x7f050010;
        public static final int btnHold=0x7f050007;
        public static final int btnLogin=0x7f050011;
        public static final int btnManualRun=0x7f050006;
        public static final int btnZoneImage=0x7f050008;
        public static final int btnRun=0x7f050019;
        public static final int imageTrafficLight=0x7f050005;
        public static final int textControllerName=0x7f050002;
        public static final int textControllerStatus=0x7f050003;
        public static final int textSysAlerts=0x7f050004;
        public static final int tableRow1=0x7f05000e;
        public static final int tableRow2=0x7f050012;
        public static final int tableRow3=0x7f050013;
        public static final int tableRow4=0x7f050014;
        public static final int seekBarDuration=0x7f050015;
        public static final int textDuration=0x7f050016;
        public static final int zoneListView=0x7f05001a;
        public static final int check=0x7f05001c;
        public static final int label=0x7f05001b;
        public static final int chkRememberPassword=0x7f05000f;
        public static final int txtUname=0x7f05000b;
        public static final int txtPwd=0x7f05000d;
        public static final int my_tabhost=0x7f05001d;
    }
    public static final class layout {
        public static final int controllerstatus=0x7f030000;
        public static final int login=0x7f030001;
        public static final int loginlandscape=0x7f030002;
        public static final int manualrun=0x7f030003;
        public static final int sitelist=0x7f030004;
        public static final int zonechecklayout=0x7f030005;
        public static final int zoneimage=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
