package com.zalrinor.android.powerinsight;

public final class R {

    public static final class string {
        public static final int cfg_str_SP136KU112_V000B000D014_000793=0x7f0417a0;

        public static final int cfg_str_SP136KU112_V000B000D014_000794=0x7f0417a1;

        public static final int cfg_str_SP136KU112_V000B000D014_000795=0x7f0417a2;

        public static final int cfg_str_SP136KU112_V000B000D014_000796=0x7f0417a3;

        public static final int cfg_str_SP136KU112_V000B000D014_000797=0x7f0417a4;

        public static final int cfg_str_SP136KU112_V000B000D014_000798=0x7f0417a5;

        public static final int cfg_str_SP136KU112_V000B000D014_000799=0x7f0417a6;

        public static final int cfg_str_SP136KU112_V000B000D014_000800=0x7f0417a7;

        public static final int cfg_str_SP136KU112_V000B000D014_000801=0x7f0417a8;

        public static final int cfg_str_SP136KU112_V000B000D014_000802=0x7f0417a9;

        public static final int cfg_str_SP136KU112_V000B000D014_000803=0x7f0417aa;

        public static final int cfg_str_SP136KU112_V000B000D014_000804=0x7f0417ab;

        public static final int cfg_str_SP136KU112_V000B000D014_000805=0x7f0417ac;

        public static final int cfg_str_SP136KU112_V000B000D014_000806=0x7f0417ad;

        public static final int cfg_str_SP136KU112_V000B000D014_000807=0x7f0417ae;

        public static final int cfg_str_SP136KU112_V000B000D014_000808=0x7f0417af;

        public static final int cfg_str_SP136KU112_V000B000D014_000809=0x7f0417b0;

        public static final int cfg_str_SP136KU112_V000B000D014_000810=0x7f0417b1;

        public static final int cfg_str_SP136KU112_V000B000D014_000811=0x7f0417b2;

        public static final int cfg_str_SP136KU112_V000B000D014_000812=0x7f0417b3;

        public static final int cfg_str_SP136KU112_V000B000D014_000813=0x7f0417b4;

        public static final int cfg_str_SP136KU112_V000B000D014_000814=0x7f0417b5;

        public static final int cfg_str_SP136KU112_V000B000D014_000815=0x7f0417b6;

        public static final int cfg_str_SP136KU112_V000B000D014_000816=0x7f0417b7;

        public static final int cfg_str_SP136KU112_V000B000D014_000817=0x7f0417b8;

        public static final int cfg_str_SP136KU112_V000B000D014_000818=0x7f0417b9;

        public static final int cfg_str_SP136KU112_V000B000D014_000819=0x7f0417ba;

        public static final int cfg_str_SP136KU112_V000B000D014_000820=0x7f0417bb;

        public static final int cfg_str_SP136KU112_V000B000D014_000821=0x7f0417bc;

        public static final int cfg_str_SP136KU112_V000B000D014_000822=0x7f0417bd;

        public static final int cfg_str_SP136KU112_V000B000D014_000823=0x7f0417be;

        public static final int cfg_str_SP136KU112_V000B000D014_000824=0x7f0417bf;

        public static final int cfg_str_SP136KU112_V000B000D014_000825=0x7f0417c0;

        public static final int cfg_str_SP136KU112_V000B000D014_000826=0x7f0417c1;

        public static final int cfg_str_SP136KU112_V000B000D014_000827=0x7f0417c2;

        public static final int cfg_str_SP136KU112_V000B000D014_000828=0x7f0417c3;

        public static final int cfg_str_SP136KU112_V000B000D014_000829=0x7f0417c4;

        public static final int cfg_str_SP136KU112_V000B000D014_000830=0x7f0417c5;

        public static final int cfg_str_SP136KU112_V000B000D014_000831=0x7f0417c6;

        public static final int cfg_str_SP136KU112_V000B000D014_000832=0x7f0417c7;

        public static final int cfg_str_SP136KU112_V000B000D014_000833=0x7f0417c8;

        public static final int cfg_str_SP136KU112_V000B000D014_000834=0x7f0417c9;

        public static final int cfg_str_SP136KU112_V000B000D014_000835=0x7f0417ca;

        public static final int cfg_str_SP136KU112_V000B000D014_000836=0x7f0417cb;

        public static final int cfg_str_SP136KU112_V000B000D014_000837=0x7f0417cc;

        public static final int cfg_str_SP136KU112_V000B000D014_000838=0x7f0417cd;

        public static final int cfg_str_SP136KU112_V000B000D014_000839=0x7f0417ce;

        public static final int cfg_str_SP136KU112_V000B000D014_000840=0x7f0417cf;

        public static final int cfg_str_SP136KU112_V000B000D014_000841=0x7f0417d0;

        public static final int cfg_str_SP136KU112_V000B000D014_000842=0x7f0417d1;

        public static final int cfg_str_SP136KU112_V000B000D014_000843=0x7f0417d2;

        public static final int cfg_str_SP136KU112_V000B000D014_000844=0x7f0417d3;

        public static final int cfg_str_SP136KU112_V000B000D014_000845=0x7f0417d4;

        public static final int cfg_str_SP136KU112_V000B000D014_000846=0x7f0417d5;

        public static final int cfg_str_SP136KU112_V000B000D014_000847=0x7f0417d6;

        public static final int cfg_str_SP136KU112_V000B000D014_000848=0x7f0417d7;

        public static final int cfg_str_SP136KU112_V000B000D014_000849=0x7f0417d8;

        public static final int cfg_str_SP136KU112_V000B000D014_000850=0x7f0417d9;

        public static final int cfg_str_SP136KU112_V000B000D014_000851=0x7f0417da;

        public static final int cfg_str_SP136KU112_V000B000D014_000852=0x7f0417db;

        public static final int cfg_str_SP136KU112_V000B000D014_000853=0x7f0417dc;

        public static final int cfg_str_SP136KU112_V000B000D014_000854=0x7f0417dd;

        public static final int cfg_str_SP136KU112_V000B000D014_000855=0x7f0417de;

        public static final int cfg_str_SP136KU112_V000B000D014_000856=0x7f0417df;

        public static final int cfg_str_SP136KU112_V000B000D014_000857=0x7f0417e0;

        public static final int cfg_str_SP136KU112_V000B000D014_000858=0x7f0417e1;

        public static final int cfg_str_SP136KU112_V000B000D014_000859=0x7f0417e2;

        public static final int cfg_str_SP136KU112_V000B000D014_000860=0x7f0417e3;

        public static final int cfg_str_SP136KU112_V000B000D014_000861=0x7f0417e4;

        public static final int cfg_str_SP136KU112_V000B000D014_000862=0x7f0417e5;

        public static final int cfg_str_SP136KU112_V000B000D014_000863=0x7f0417e6;

        public static final int cfg_str_SP136KU112_V000B000D014_000864=0x7f0417e7;

        public static final int cfg_str_SP136KU112_V000B000D014_000865=0x7f0417e8;

        public static final int cfg_str_SP136KU112_V000B000D014_000866=0x7f0417e9;

        public static final int cfg_str_SP136KU112_V000B000D014_000867=0x7f0417ea;

        public static final int cfg_str_SP136KU112_V000B000D014_000868=0x7f0417eb;

        public static final int cfg_str_SP136KU112_V000B000D014_000869=0x7f0417ec;

        public static final int cfg_str_SP136KU112_V000B000D014_000870=0x7f0417ed;

        public static final int cfg_str_SP136KU112_V000B000D014_000871=0x7f0417ee;

        public static final int cfg_str_SP136KU112_V000B000D014_000872=0x7f0417ef;

        public static final int cfg_str_SP136KU112_V000B000D014_000873=0x7f0417f0;

        public static final int cfg_str_SP136KU112_V000B000D014_000874=0x7f0417f1;

        public static final int cfg_str_SP136KU112_V000B000D014_000875=0x7f0417f2;

        public static final int cfg_str_SP136KU112_V000B000D014_000876=0x7f0417f3;

        public static final int cfg_str_SP136KU112_V000B000D014_000877=0x7f0417f4;

        public static final int cfg_str_SP136KU112_V000B000D014_000878=0x7f0417f5;

        public static final int cfg_str_SP136KU112_V000B000D014_000879=0x7f0417f6;

        public static final int cfg_str_SP136KU112_V000B000D014_000880=0x7f0417f7;

        public static final int cfg_str_SP136KU112_V000B000D014_000881=0x7f0417f8;

        public static final int cfg_str_SP136KU112_V000B000D014_000882=0x7f0417f9;

        public static final int cfg_str_SP136KU112_V000B000D014_000883=0x7f0417fa;

        public static final int cfg_str_SP136KU112_V000B000D014_000884=0x7f0417fb;

        public static final int cfg_str_SP136KU112_V000B000D014_000885=0x7f0417fc;

        public static final int cfg_str_SP136KU112_V000B000D014_000886=0x7f0417fd;

        public static final int cfg_str_SP136KU112_V000B000D014_000887=0x7f0417fe;

        public static final int cfg_str_SP136KU112_V000B000D014_000888=0x7f0417ff;

        public static final int cfg_str_SP136KU112_V000B000D014_000889=0x7f041800;

        public static final int cfg_str_SP136KU112_V000B000D014_000890=0x7f041801;

        public static final int cfg_str_SP136KU112_V000B000D014_000891=0x7f041802;

        public static final int cfg_str_SP136KU112_V000B000D014_000892=0x7f041803;

        public static final int cfg_str_SP136KU112_V000B000D014_000893=0x7f041804;

        public static final int cfg_str_SP136KU112_V000B000D014_000894=0x7f041805;

        public static final int cfg_str_SP136KU112_V000B000D014_000895=0x7f041806;

        public static final int cfg_str_SP136KU112_V000B000D014_000896=0x7f041807;

        public static final int cfg_str_SP136KU112_V000B000D014_000897=0x7f041808;

        public static final int cfg_str_SP136KU112_V000B000D014_000898=0x7f041809;

        public static final int cfg_str_SP136KU112_V000B000D014_000899=0x7f04180a;

        public static final int cfg_str_SP136KU112_V000B000D014_000900=0x7f04180b;

        public static final int cfg_str_SP136KU112_V000B000D014_000901=0x7f04180c;

        public static final int cfg_str_SP136KU112_V000B000D014_000902=0x7f04180d;

        public static final int cfg_str_SP136KU112_V000B000D014_000903=0x7f04180e;

        public static final int cfg_str_SP136KU112_V000B000D014_000904=0x7f04180f;

        public static final int cfg_str_SP136KU112_V000B000D014_000905=0x7f041810;

        public static final int cfg_str_SP136KU112_V000B000D014_000906=0x7f041811;

        public static final int cfg_str_SP136KU112_V000B000D014_000907=0x7f041812;

        public static final int cfg_str_SP136KU112_V000B000D014_000908=0x7f041813;

        public static final int cfg_str_SP136KU112_V000B000D014_000909=0x7f041814;

        public static final int cfg_str_SP136KU112_V000B000D014_000910=0x7f041815;

        public static final int cfg_str_SP136KU112_V000B000D014_000911=0x7f041816;

        public static final int cfg_str_SP136KU112_V000B000D014_000912=0x7f041817;

        public static final int cfg_str_SP136KU112_V000B000D014_000913=0x7f041818;

        public static final int cfg_str_SP136KU112_V000B000D014_000914=0x7f041819;

        public static final int cfg_str_SP136KU112_V000B000D014_000915=0x7f04181a;

        public static final int cfg_str_SP136KU112_V000B000D014_000916=0x7f04181b;

        public static final int cfg_str_SP136KU112_V000B000D014_000917=0x7f04181c;

        public static final int cfg_str_SP136KU112_V000B000D014_000918=0x7f04181d;

        public static final int cfg_str_SP136KU112_V000B000D014_000919=0x7f04181e;

        public static final int cfg_str_SP136KU112_V000B000D014_000920=0x7f04181f;

        public static final int cfg_str_SP136KU112_V000B000D014_000921=0x7f041820;

        public static final int cfg_str_SP136KU112_V000B000D014_000922=0x7f041821;

        public static final int cfg_str_SP136KU112_V000B000D014_000923=0x7f041822;

        public static final int cfg_str_SP136KU112_V000B000D014_000924=0x7f041823;

        public static final int cfg_str_SP136KU112_V000B000D014_000925=0x7f041824;

        public static final int cfg_str_SP136KU112_V000B000D014_000926=0x7f041825;

        public static final int cfg_str_SP136KU112_V000B000D014_000927=0x7f041826;

        public static final int cfg_str_SP136KU112_V000B000D014_000928=0x7f041827;

        public static final int cfg_str_SP136KU112_V000B000D014_000929=0x7f041828;

        public static final int cfg_str_SP136KU112_V000B000D014_000930=0x7f041829;

        public static final int cfg_str_SP136KU112_V000B000D014_000931=0x7f04182a;

        public static final int cfg_str_SP136KU112_V000B000D014_000932=0x7f04182b;

        public static final int cfg_str_SP136KU112_V000B000D014_000933=0x7f04182c;

        public static final int cfg_str_SP136KU112_V000B000D014_000934=0x7f04182d;

        public static final int cfg_str_SP136KU112_V000B000D014_000935=0x7f04182e;

        public static final int cfg_str_SP136KU112_V000B000D014_000936=0x7f04182f;

        public static final int cfg_str_SP136KU112_V000B000D014_000937=0x7f041830;

        public static final int cfg_str_SP136KU112_V000B000D014_000938=0x7f041831;

        public static final int cfg_str_SP136KU112_V000B000D014_000939=0x7f041832;

        public static final int cfg_str_SP136KU112_V000B000D014_000940=0x7f041833;

        public static final int cfg_str_SP136KU112_V000B000D014_000941=0x7f041834;

        public static final int cfg_str_SP136KU112_V000B000D014_000942=0x7f041835;

        public static final int cfg_str_SP136KU112_V000B000D014_000943=0x7f041836;

        public static final int cfg_str_SP136KU112_V000B000D014_000944=0x7f041837;

        public static final int cfg_str_SP136KU112_V000B000D014_000945=0x7f041838;

        public static final int cfg_str_SP136KU112_V000B000D014_000946=0x7f041839;

        public static final int cfg_str_SP136KU112_V000B000D014_000947=0x7f04183a;

        public static final int cfg_str_SP136KU112_V000B000D014_000948=0x7f04183b;

        public static final int cfg_str_SP136KU112_V000B000D014_000949=0x7f04183c;

        public static final int cfg_str_SP136KU112_V000B000D014_000950=0x7f04183d;

        public static final int cfg_str_SP136KU112_V000B000D014_000951=0x7f04183e;

        public static final int cfg_str_SP136KU112_V000B000D014_000952=0x7f04183f;

        public static final int cfg_str_SP136KU112_V000B000D014_000953=0x7f041840;

        public static final int cfg_str_SP136KU112_V000B000D014_000954=0x7f041841;

        public static final int cfg_str_SP136KU112_V000B000D014_000955=0x7f041842;

        public static final int cfg_str_SP136KU112_V000B000D014_000956=0x7f041843;

        public static final int cfg_str_SP136KU112_V000B000D014_000957=0x7f041844;

        public static final int cfg_str_SP136KU112_V000B000D014_000958=0x7f041845;

        public static final int cfg_str_SP136KU112_V000B000D014_000959=0x7f041846;

        public static final int cfg_str_SP136KU112_V000B000D014_000960=0x7f041847;

        public static final int cfg_str_SP136KU112_V000B000D014_000961=0x7f041848;

        public static final int cfg_str_SP136KU112_V000B000D014_000962=0x7f041849;

        public static final int cfg_str_SP136KU112_V000B000D014_000963=0x7f04184a;

        public static final int cfg_str_SP136KU112_V000B000D014_000964=0x7f04184b;

        public static final int cfg_str_SP136KU112_V000B000D014_000965=0x7f04184c;

        public static final int cfg_str_SP136KU112_V000B000D014_000966=0x7f04184d;

        public static final int cfg_str_SP136KU112_V000B000D014_000967=0x7f04184e;

        public static final int cfg_str_SP136KU112_V000B000D014_000968=0x7f04184f;

        public static final int cfg_str_SP136KU112_V000B000D014_000969=0x7f041850;

        public static final int cfg_str_SP136KU112_V000B000D014_000970=0x7f041851;

        public static final int cfg_str_SP136KU112_V000B000D014_000971=0x7f041852;

        public static final int cfg_str_SP136KU112_V000B000D014_000972=0x7f041853;

        public static final int cfg_str_SP136KU112_V000B000D014_000973=0x7f041854;

        public static final int cfg_str_SP136KU112_V000B000D014_000974=0x7f041855;

        public static final int cfg_str_SP136KU112_V000B000D014_000975=0x7f041856;

        public static final int cfg_str_SP136KU112_V000B000D014_000976=0x7f041857;

        public static final int cfg_str_SP136KU112_V000B000D014_000977=0x7f041858;

        public static final int cfg_str_SP136KU112_V000B000D014_000978=0x7f041859;

        public static final int cfg_str_SP136KU112_V000B000D014_000979=0x7f04185a;

        public static final int cfg_str_SP136KU112_V000B000D014_000980=0x7f04185b;

        public static final int cfg_str_SP136KU112_V000B000D014_000981=0x7f04185c;

        public static final int cfg_str_SP136KU112_V000B000D014_000982=0x7f04185d;

        public static final int cfg_str_SP136KU112_V000B000D014_000983=0x7f04185e;

        public static final int cfg_str_SP136KU112_V000B000D014_000984=0x7f04185f;

        public static final int cfg_str_SP136KU112_V000B000D014_000985=0x7f041860;

        public static final int cfg_str_SP136KU112_V000B000D014_000986=0x7f041861;

        public static final int cfg_str_SP136KU112_V000B000D014_000987=0x7f041862;

        public static final int cfg_str_SP136KU112_V000B000D014_000988=0x7f041863;

        public static final int cfg_str_SP136KU112_V000B000D014_000989=0x7f041864;

        public static final int cfg_str_SP136KU112_V000B000D014_000990=0x7f041865;

        public static final int cfg_str_SP136KU112_V000B000D014_000991=0x7f041866;

        public static final int cfg_str_SP136KU112_V000B000D014_000992=0x7f041867;

        public static final int cfg_str_SP136KU112_V000B000D014_000993=0x7f041868;

        public static final int cfg_str_SP136KU112_V000B000D014_000994=0x7f041869;

        public static final int cfg_str_SP136KU112_V000B000D014_000995=0x7f04186a;

        public static final int cfg_str_SP136KU112_V000B000D014_000996=0x7f04186b;

        public static final int cfg_str_SP136KU112_V000B000D014_000997=0x7f04186c;

        public static final int cfg_str_SP136KU112_V000B000D014_000998=0x7f04186d;

        public static final int cfg_str_SP136KU112_V000B000D014_000999=0x7f04186e;

        public static final int cfg_str_SP136KU112_V000B000D014_001000=0x7f04186f;

        public static final int cfg_str_SP136KU112_V000B000D014_001001=0x7f041870;

        public static final int cfg_str_SP136KU112_V000B000D014_001002=0x7f041871;

        public static final int cfg_str_SP136KU112_V000B000D014_001003=0x7f041872;

        public static final int cfg_str_SP136KU112_V000B000D014_001004=0x7f041873;

        public static final int cfg_str_SP136KU112_V000B000D014_001005=0x7f041874;

        public static final int cfg_str_SP136KU112_V000B000D014_001006=0x7f041875;

        public static final int cfg_str_SP136KU112_V000B000D014_001007=0x7f041876;

        public static final int cfg_str_SP136KU112_V000B000D014_001008=0x7f041877;

        public static final int cfg_str_SP136KU112_V000B000D014_001009=0x7f041878;

        public static final int cfg_str_SP136KU112_V000B000D014_001010=0x7f041879;

        public static final int cfg_str_SP136KU112_V000B000D014_001011=0x7f04187a;

        public static final int cfg_str_SP136KU112_V000B000D014_001012=0x7f04187b;

        public static final int cfg_str_SP136KU112_V000B000D014_001013=0x7f04187c;

        public static final int cfg_str_SP136KU112_V000B000D014_001014=0x7f04187d;

        public static final int cfg_str_SP136KU112_V000B000D014_001015=0x7f04187e;

        public static final int cfg_str_SP136KU112_V000B000D014_001016=0x7f04187f;

        public static final int cfg_str_SP136KU112_V000B000D014_001017=0x7f041880;

        public static final int cfg_str_SP136KU112_V000B000D014_001018=0x7f041881;

        public static final int cfg_str_SP136KU112_V000B000D014_001019=0x7f041882;

        public static final int cfg_str_SP136KU112_V000B000D014_001020=0x7f041883;

        public static final int cfg_str_SP136KU112_V000B000D014_001021=0x7f041884;

        public static final int cfg_str_SP136KU112_V000B000D014_001022=0x7f041885;

        public static final int cfg_str_SP136KU112_V000B000D014_001023=0x7f041886;

        public static final int cfg_str_SP136KU112_V000B000D014_001024=0x7f041887;

        public static final int cfg_str_SP136KU112_V000B000D014_001025=0x7f041888;

        public static final int cfg_str_SP136KU112_V000B000D014_001026=0x7f041889;

        public static final int cfg_str_SP136KU112_V000B000D014_001027=0x7f04188a;

        public static final int cfg_str_SP136KU112_V000B000D014_001028=0x7f04188b;

        public static final int cfg_str_SP136KU112_V000B000D014_001029=0x7f04188c;

        public static final int cfg_str_SP136KU112_V000B000D014_001030=0x7f04188d;

        public static final int cfg_str_SP136KU112_V000B000D014_001031=0x7f04188e;

        public static final int cfg_str_SP136KU112_V000B000D014_001032=0x7f04188f;

        public static final int cfg_str_SP136KU112_V000B000D014_001033=0x7f041890;

        public static final int cfg_str_SP136KU112_V000B000D014_001034=0x7f041891;

        public static final int cfg_str_SP136KU112_V000B000D014_001035=0x7f041892;

        public static final int cfg_str_SP136KU112_V000B000D014_001036=0x7f041893;

        public static final int cfg_str_SP136KU112_V000B000D014_001037=0x7f041894;

        public static final int cfg_str_SP136KU112_V000B000D014_001038=0x7f041895;

        public static final int cfg_str_SP136KU112_V000B000D014_001039=0x7f041896;

        public static final int cfg_str_SP136KU112_V000B000D014_001040=0x7f041897;

        public static final int cfg_str_SP136KU112_V000B000D014_001041=0x7f041898;

        public static final int cfg_str_SP136KU112_V000B000D014_001042=0x7f041899;

        public static final int cfg_str_SP136KU112_V000B000D014_001043=0x7f04189a;

        public static final int cfg_str_SP136KU112_V000B000D014_001044=0x7f04189b;

        public static final int cfg_str_SP136KU112_V000B000D014_001045=0x7f04189c;

        public static final int cfg_str_SP136KU112_V000B000D014_001046=0x7f04189d;

        public static final int cfg_str_SP136KU112_V000B000D014_001047=0x7f04189e;

        public static final int cfg_str_SP136KU112_V000B000D014_001048=0x7f04189f;

        public static final int cfg_str_SP136KU112_V000B000D014_001049=0x7f0418a0;

        public static final int cfg_str_SP136KU112_V000B000D014_001050=0x7f0418a1;

        public static final int cfg_str_SP136KU112_V000B000D014_001051=0x7f0418a2;

        public static final int cfg_str_SP136KU112_V000B000D014_001052=0x7f0418a3;

        public static final int cfg_str_SP136KU112_V000B000D014_001053=0x7f0418a4;

        public static final int cfg_str_SP136KU112_V000B000D014_001054=0x7f0418a5;

    }
}
