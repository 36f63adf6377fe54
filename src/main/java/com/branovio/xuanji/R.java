package com.branovio.xuanji;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int close = 0x7f0b0002;
        public static int cancel = 0x7f0b0003;
        public static int account_delete_dialog_title = 0x7f0b0004;
        public static int account_delete_prompt = 0x7f0b0005;

        private string() {}
    }

    public static final class color {
        public static int launcher_paper = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int bamboo = 0x7f050000;
        public static int bazicausalitybackdrop = 0x7f050001;
        public static int baziinkactionbrush = 0x7f050002;
        public static int baziinkpillarsbackdrop = 0x7f050003;
        public static int bazisuntotem = 0x7f050004;
        public static int divinationhallinkbackdrop = 0x7f050005;
        public static int divinationinkbazi = 0x7f050006;
        public static int divinationinkliuren = 0x7f050007;
        public static int divinationinkliuyao = 0x7f050008;
        public static int divinationinkqimen = 0x7f050009;
        public static int divinationinkqizheng = 0x7f05000a;
        public static int divinationinktaiyi = 0x7f05000b;
        public static int divinationinkziwei = 0x7f05000c;
        public static int foliomountain = 0x7f05000d;
        public static int foliotitlemark = 0x7f05000e;
        public static int hillrock = 0x7f05000f;
        public static int ink_mountain_1 = 0x7f050016;
        public static int inkavataraccount = 0x7f050017;
        public static int inksceneaccount = 0x7f050018;
        public static int inksceneaccountrefined = 0x7f050019;
        public static int inkscenearchive = 0x7f05001a;
        public static int inkscenearchiverefined = 0x7f05001b;
        public static int inkscenelogin = 0x7f05001c;
        public static int inkscenerecharge = 0x7f05001d;
        public static int inksceneregister = 0x7f05001e;
        public static int inkwater = 0x7f05001f;
        public static int liureninkactionbrush = 0x7f050020;
        public static int liureninkbackdrop = 0x7f050021;
        public static int liuyaocoin = 0x7f050022;
        public static int liuyaoinneroutergatebackdrop = 0x7f050023;
        public static int montain2 = 0x7f050024;
        public static int moxuan_icon_art = 0x7f050025;
        public static int moxuan_icon_foreground = 0x7f050026;
        public static int moxuancalligraphywordmark = 0x7f050027;
        public static int qimeninkplanet = 0x7f050035;
        public static int qimenreferencebackdrop = 0x7f050036;
        public static int qingyidialbase = 0x7f050037;
        public static int qingyidistantmountain = 0x7f050038;
        public static int qingyimountain = 0x7f050039;
        public static int qingyipapertexture = 0x7f05003a;
        public static int qizhengimperialbackdrop = 0x7f05003b;
        public static int qizhengimperialbackdropborderless = 0x7f05003c;
        public static int qizhengimperialbackdropunifiedpaper = 0x7f05003d;
        public static int qizhengsolarhero = 0x7f05003e;
        public static int sutrabookjiaoshi = 0x7f05003f;
        public static int sutrabookjiaoshiexactv2 = 0x7f050040;
        public static int sutrabookzhouyi = 0x7f050041;
        public static int sutrabookzhouyiexactv2 = 0x7f050042;
        public static int sutracoverbazi = 0x7f050043;
        public static int sutracoverfengshui = 0x7f050044;
        public static int sutracoverliuren = 0x7f050045;
        public static int sutracoverliuyao = 0x7f050046;
        public static int sutracovermeihua = 0x7f050047;
        public static int sutracoverqimen = 0x7f050048;
        public static int sutracoverqizheng = 0x7f050049;
        public static int sutracoverquanfa = 0x7f05004a;
        public static int sutracoverrenxiang = 0x7f05004b;
        public static int sutracovertaiyi = 0x7f05004c;
        public static int sutracoverxingxiang = 0x7f05004d;
        public static int sutracoveryangsheng = 0x7f05004e;
        public static int sutracoveryijing = 0x7f05004f;
        public static int sutracoverzhongyi = 0x7f050050;
        public static int sutracoverziwei = 0x7f050051;
        public static int sutracoverzonghe = 0x7f050052;
        public static int sutralibrarybackdrop = 0x7f050053;
        public static int sutralibraryheroexactv2 = 0x7f050054;
        public static int sutrapaperbackdropv2 = 0x7f050055;
        public static int sutrareaderdrawerpaperv1 = 0x7f050056;
        public static int sutrasearchcleanv3 = 0x7f050057;
        public static int sutrasearchexactv2 = 0x7f050058;
        public static int sutrashelfbackdrop = 0x7f050059;
        public static int sutrashelfbundlebazi = 0x7f05005a;
        public static int sutrashelfbundlefengshui = 0x7f05005b;
        public static int sutrashelfbundleliuren = 0x7f05005c;
        public static int sutrashelfbundleliuyao = 0x7f05005d;
        public static int sutrashelfbundlemeihua = 0x7f05005e;
        public static int sutrashelfbundleqimen = 0x7f05005f;
        public static int sutrashelfbundleqizheng = 0x7f050060;
        public static int sutrashelfbundlequanfa = 0x7f050061;
        public static int sutrashelfbundlerenxiang = 0x7f050062;
        public static int sutrashelfbundletaiyi = 0x7f050063;
        public static int sutrashelfbundlexingxiang = 0x7f050064;
        public static int sutrashelfbundleyangsheng = 0x7f050065;
        public static int sutrashelfbundleyijing = 0x7f050066;
        public static int sutrashelfbundlezhongyi = 0x7f050067;
        public static int sutrashelfbundleziwei = 0x7f050068;
        public static int sutrashelfbundlezonghe = 0x7f050069;
        public static int sutrashelfexactv2 = 0x7f05006a;
        public static int sutrashelfframev1 = 0x7f05006b;
        public static int taiji = 0x7f05006c;
        public static int taiyisymbolicbackdrop = 0x7f05006d;
        public static int taiyiziweibackdrop = 0x7f05006e;
        public static int wheelsigilbazi = 0x7f05006f;
        public static int wheelsigilliuren = 0x7f050070;
        public static int wheelsigilliuyao = 0x7f050071;
        public static int wheelsigilqimen = 0x7f050072;
        public static int wheelsigilqizheng = 0x7f050073;
        public static int wheelsigiltaiyi = 0x7f050074;
        public static int wheelsigilziwei = 0x7f050075;
        public static int xuanjizi_folio_seal = 0x7f050076;
        public static int xuanjizihistoryfolio = 0x7f050077;
        public static int xuanmoinkripple = 0x7f050078;
        public static int auth_form_bg = 0x7f050079;

        private drawable() {}
    }

    public static final class font {
        public static int folio_bold = 0x7f060000;
        public static int folio_light = 0x7f060001;
        public static int folio_medium = 0x7f060002;
        public static int folio_regular = 0x7f060003;
        public static int folio_semibold = 0x7f060004;
        public static int lxgw_wen_kai = 0x7f060005;
        public static int noto_serif_sc = 0x7f060006;
        public static int zhi_mang_xing = 0x7f060007;

        private font() {}
    }

    public static final class style {
        public static int Theme_BranoVioXuanJi = 0x7f0c000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;

        private xml() {}
    }
}
