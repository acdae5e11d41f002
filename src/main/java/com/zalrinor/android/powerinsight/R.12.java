package com.zalrinor.android.powerinsight;

// String resource identifiers for the cfg_str_FPU10AU311 entries.
public final class R {

    public static final class string {

        public static final int cfg_str_FPU10AU311_V100B000D012_000521 = 0x7f040f75;

        public static final int cfg_str_FPU10AU311_V100B000D012_000522 = 0x7f040f76;

        public static final int cfg_str_FPU10AU311_V100B000D012_000523 = 0x7f040f77;

        public static final int cfg_str_FPU10AU311_V100B000D012_000524 = 0x7f040f78;

        public static final int cfg_str_FPU10AU311_V100B000D012_000525 = 0x7f040f79;

        public static final int cfg_str_FPU10AU311_V100B000D012_000526 = 0x7f040f7a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000527 = 0x7f040f7b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000528 = 0x7f040f7c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000529 = 0x7f040f7d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000530 = 0x7f040f7e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000531 = 0x7f040f7f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000532 = 0x7f040f80;

        public static final int cfg_str_FPU10AU311_V100B000D012_000533 = 0x7f040f81;

        public static final int cfg_str_FPU10AU311_V100B000D012_000534 = 0x7f040f82;

        public static final int cfg_str_FPU10AU311_V100B000D012_000535 = 0x7f040f83;

        public static final int cfg_str_FPU10AU311_V100B000D012_000536 = 0x7f040f84;

        public static final int cfg_str_FPU10AU311_V100B000D012_000537 = 0x7f040f85;

        public static final int cfg_str_FPU10AU311_V100B000D012_000538 = 0x7f040f86;

        public static final int cfg_str_FPU10AU311_V100B000D012_000539 = 0x7f040f87;

        public static final int cfg_str_FPU10AU311_V100B000D012_000540 = 0x7f040f88;

        public static final int cfg_str_FPU10AU311_V100B000D012_000541 = 0x7f040f89;

        public static final int cfg_str_FPU10AU311_V100B000D012_000542 = 0x7f040f8a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000543 = 0x7f040f8b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000544 = 0x7f040f8c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000545 = 0x7f040f8d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000546 = 0x7f040f8e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000547 = 0x7f040f8f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000548 = 0x7f040f90;

        public static final int cfg_str_FPU10AU311_V100B000D012_000549 = 0x7f040f91;

        public static final int cfg_str_FPU10AU311_V100B000D012_000550 = 0x7f040f92;

        public static final int cfg_str_FPU10AU311_V100B000D012_000551 = 0x7f040f93;

        public static final int cfg_str_FPU10AU311_V100B000D012_000552 = 0x7f040f94;

        public static final int cfg_str_FPU10AU311_V100B000D012_000553 = 0x7f040f95;

        public static final int cfg_str_FPU10AU311_V100B000D012_000554 = 0x7f040f96;

        public static final int cfg_str_FPU10AU311_V100B000D012_000555 = 0x7f040f97;

        public static final int cfg_str_FPU10AU311_V100B000D012_000556 = 0x7f040f98;

        public static final int cfg_str_FPU10AU311_V100B000D012_000557 = 0x7f040f99;

        public static final int cfg_str_FPU10AU311_V100B000D012_000558 = 0x7f040f9a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000559 = 0x7f040f9b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000560 = 0x7f040f9c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000561 = 0x7f040f9d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000562 = 0x7f040f9e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000563 = 0x7f040f9f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000564 = 0x7f040fa0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000565 = 0x7f040fa1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000566 = 0x7f040fa2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000567 = 0x7f040fa3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000568 = 0x7f040fa4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000569 = 0x7f040fa5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000570 = 0x7f040fa6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000571 = 0x7f040fa7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000572 = 0x7f040fa8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000573 = 0x7f040fa9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000574 = 0x7f040faa;

        public static final int cfg_str_FPU10AU311_V100B000D012_000575 = 0x7f040fab;

        public static final int cfg_str_FPU10AU311_V100B000D012_000576 = 0x7f040fac;

        public static final int cfg_str_FPU10AU311_V100B000D012_000577 = 0x7f040fad;

        public static final int cfg_str_FPU10AU311_V100B000D012_000578 = 0x7f040fae;

        public static final int cfg_str_FPU10AU311_V100B000D012_000579 = 0x7f040faf;

        public static final int cfg_str_FPU10AU311_V100B000D012_000580 = 0x7f040fb0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000581 = 0x7f040fb1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000582 = 0x7f040fb2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000583 = 0x7f040fb3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000584 = 0x7f040fb4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000585 = 0x7f040fb5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000586 = 0x7f040fb6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000587 = 0x7f040fb7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000588 = 0x7f040fb8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000589 = 0x7f040fb9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000590 = 0x7f040fba;

        public static final int cfg_str_FPU10AU311_V100B000D012_000591 = 0x7f040fbb;

        public static final int cfg_str_FPU10AU311_V100B000D012_000592 = 0x7f040fbc;

        public static final int cfg_str_FPU10AU311_V100B000D012_000593 = 0x7f040fbd;

        public static final int cfg_str_FPU10AU311_V100B000D012_000594 = 0x7f040fbe;

        public static final int cfg_str_FPU10AU311_V100B000D012_000595 = 0x7f040fbf;

        public static final int cfg_str_FPU10AU311_V100B000D012_000596 = 0x7f040fc0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000597 = 0x7f040fc1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000598 = 0x7f040fc2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000599 = 0x7f040fc3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000600 = 0x7f040fc4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000601 = 0x7f040fc5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000602 = 0x7f040fc6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000603 = 0x7f040fc7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000604 = 0x7f040fc8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000605 = 0x7f040fc9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000606 = 0x7f040fca;

        public static final int cfg_str_FPU10AU311_V100B000D012_000607 = 0x7f040fcb;

        public static final int cfg_str_FPU10AU311_V100B000D012_000608 = 0x7f040fcc;

        public static final int cfg_str_FPU10AU311_V100B000D012_000609 = 0x7f040fcd;

        public static final int cfg_str_FPU10AU311_V100B000D012_000610 = 0x7f040fce;

        public static final int cfg_str_FPU10AU311_V100B000D012_000611 = 0x7f040fcf;

        public static final int cfg_str_FPU10AU311_V100B000D012_000612 = 0x7f040fd0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000613 = 0x7f040fd1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000614 = 0x7f040fd2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000615 = 0x7f040fd3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000616 = 0x7f040fd4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000617 = 0x7f040fd5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000618 = 0x7f040fd6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000619 = 0x7f040fd7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000620 = 0x7f040fd8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000621 = 0x7f040fd9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000622 = 0x7f040fda;

        public static final int cfg_str_FPU10AU311_V100B000D012_000623 = 0x7f040fdb;

        public static final int cfg_str_FPU10AU311_V100B000D012_000624 = 0x7f040fdc;

        public static final int cfg_str_FPU10AU311_V100B000D012_000625 = 0x7f040fdd;

        public static final int cfg_str_FPU10AU311_V100B000D012_000626 = 0x7f040fde;

        public static final int cfg_str_FPU10AU311_V100B000D012_000627 = 0x7f040fdf;

        public static final int cfg_str_FPU10AU311_V100B000D012_000628 = 0x7f040fe0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000629 = 0x7f040fe1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000630 = 0x7f040fe2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000631 = 0x7f040fe3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000632 = 0x7f040fe4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000633 = 0x7f040fe5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000634 = 0x7f040fe6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000635 = 0x7f040fe7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000636 = 0x7f040fe8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000637 = 0x7f040fe9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000638 = 0x7f040fea;

        public static final int cfg_str_FPU10AU311_V100B000D012_000639 = 0x7f040feb;

        public static final int cfg_str_FPU10AU311_V100B000D012_000640 = 0x7f040fec;

        public static final int cfg_str_FPU10AU311_V100B000D012_000641 = 0x7f040fed;

        public static final int cfg_str_FPU10AU311_V100B000D012_000642 = 0x7f040fee;

        public static final int cfg_str_FPU10AU311_V100B000D012_000643 = 0x7f040fef;

        public static final int cfg_str_FPU10AU311_V100B000D012_000644 = 0x7f040ff0;

        public static final int cfg_str_FPU10AU311_V100B000D012_000645 = 0x7f040ff1;

        public static final int cfg_str_FPU10AU311_V100B000D012_000646 = 0x7f040ff2;

        public static final int cfg_str_FPU10AU311_V100B000D012_000647 = 0x7f040ff3;

        public static final int cfg_str_FPU10AU311_V100B000D012_000648 = 0x7f040ff4;

        public static final int cfg_str_FPU10AU311_V100B000D012_000649 = 0x7f040ff5;

        public static final int cfg_str_FPU10AU311_V100B000D012_000650 = 0x7f040ff6;

        public static final int cfg_str_FPU10AU311_V100B000D012_000651 = 0x7f040ff7;

        public static final int cfg_str_FPU10AU311_V100B000D012_000652 = 0x7f040ff8;

        public static final int cfg_str_FPU10AU311_V100B000D012_000653 = 0x7f040ff9;

        public static final int cfg_str_FPU10AU311_V100B000D012_000654 = 0x7f040ffa;

        public static final int cfg_str_FPU10AU311_V100B000D012_000655 = 0x7f040ffb;

        public static final int cfg_str_FPU10AU311_V100B000D012_000656 = 0x7f040ffc;

        public static final int cfg_str_FPU10AU311_V100B000D012_000657 = 0x7f040ffd;

        public static final int cfg_str_FPU10AU311_V100B000D012_000658 = 0x7f040ffe;

        public static final int cfg_str_FPU10AU311_V100B000D012_000659 = 0x7f040fff;

        public static final int cfg_str_FPU10AU311_V100B000D012_000660 = 0x7f041000;

        public static final int cfg_str_FPU10AU311_V100B000D012_000661 = 0x7f041001;

        public static final int cfg_str_FPU10AU311_V100B000D012_000662 = 0x7f041002;

        public static final int cfg_str_FPU10AU311_V100B000D012_000663 = 0x7f041003;

        public static final int cfg_str_FPU10AU311_V100B000D012_000664 = 0x7f041004;

        public static final int cfg_str_FPU10AU311_V100B000D012_000665 = 0x7f041005;

        public static final int cfg_str_FPU10AU311_V100B000D012_000666 = 0x7f041006;

        public static final int cfg_str_FPU10AU311_V100B000D012_000667 = 0x7f041007;

        public static final int cfg_str_FPU10AU311_V100B000D012_000668 = 0x7f041008;

        public static final int cfg_str_FPU10AU311_V100B000D012_000669 = 0x7f041009;

        public static final int cfg_str_FPU10AU311_V100B000D012_000670 = 0x7f04100a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000671 = 0x7f04100b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000672 = 0x7f04100c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000673 = 0x7f04100d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000674 = 0x7f04100e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000675 = 0x7f04100f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000676 = 0x7f041010;

        public static final int cfg_str_FPU10AU311_V100B000D012_000677 = 0x7f041011;

        public static final int cfg_str_FPU10AU311_V100B000D012_000678 = 0x7f041012;

        public static final int cfg_str_FPU10AU311_V100B000D012_000679 = 0x7f041013;

        public static final int cfg_str_FPU10AU311_V100B000D012_000680 = 0x7f041014;

        public static final int cfg_str_FPU10AU311_V100B000D012_000681 = 0x7f041015;

        public static final int cfg_str_FPU10AU311_V100B000D012_000682 = 0x7f041016;

        public static final int cfg_str_FPU10AU311_V100B000D012_000683 = 0x7f041017;

        public static final int cfg_str_FPU10AU311_V100B000D012_000684 = 0x7f041018;

        public static final int cfg_str_FPU10AU311_V100B000D012_000685 = 0x7f041019;

        public static final int cfg_str_FPU10AU311_V100B000D012_000686 = 0x7f04101a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000687 = 0x7f04101b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000688 = 0x7f04101c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000689 = 0x7f04101d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000690 = 0x7f04101e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000691 = 0x7f04101f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000692 = 0x7f041020;

        public static final int cfg_str_FPU10AU311_V100B000D012_000693 = 0x7f041021;

        public static final int cfg_str_FPU10AU311_V100B000D012_000694 = 0x7f041022;

        public static final int cfg_str_FPU10AU311_V100B000D012_000695 = 0x7f041023;

        public static final int cfg_str_FPU10AU311_V100B000D012_000696 = 0x7f041024;

        public static final int cfg_str_FPU10AU311_V100B000D012_000697 = 0x7f041025;

        public static final int cfg_str_FPU10AU311_V100B000D012_000698 = 0x7f041026;

        public static final int cfg_str_FPU10AU311_V100B000D012_000699 = 0x7f041027;

        public static final int cfg_str_FPU10AU311_V100B000D012_000700 = 0x7f041028;

        public static final int cfg_str_FPU10AU311_V100B000D012_000701 = 0x7f041029;

        public static final int cfg_str_FPU10AU311_V100B000D012_000702 = 0x7f04102a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000703 = 0x7f04102b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000704 = 0x7f04102c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000705 = 0x7f04102d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000706 = 0x7f04102e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000707 = 0x7f04102f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000708 = 0x7f041030;

        public static final int cfg_str_FPU10AU311_V100B000D012_000709 = 0x7f041031;

        public static final int cfg_str_FPU10AU311_V100B000D012_000710 = 0x7f041032;

        public static final int cfg_str_FPU10AU311_V100B000D012_000711 = 0x7f041033;

        public static final int cfg_str_FPU10AU311_V100B000D012_000712 = 0x7f041034;

        public static final int cfg_str_FPU10AU311_V100B000D012_000713 = 0x7f041035;

        public static final int cfg_str_FPU10AU311_V100B000D012_000714 = 0x7f041036;

        public static final int cfg_str_FPU10AU311_V100B000D012_000715 = 0x7f041037;

        public static final int cfg_str_FPU10AU311_V100B000D012_000716 = 0x7f041038;

        public static final int cfg_str_FPU10AU311_V100B000D012_000717 = 0x7f041039;

        public static final int cfg_str_FPU10AU311_V100B000D012_000718 = 0x7f04103a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000719 = 0x7f04103b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000720 = 0x7f04103c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000721 = 0x7f04103d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000722 = 0x7f04103e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000723 = 0x7f04103f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000724 = 0x7f041040;

        public static final int cfg_str_FPU10AU311_V100B000D012_000725 = 0x7f041041;

        public static final int cfg_str_FPU10AU311_V100B000D012_000726 = 0x7f041042;

        public static final int cfg_str_FPU10AU311_V100B000D012_000727 = 0x7f041043;

        public static final int cfg_str_FPU10AU311_V100B000D012_000728 = 0x7f041044;

        public static final int cfg_str_FPU10AU311_V100B000D012_000729 = 0x7f041045;

        public static final int cfg_str_FPU10AU311_V100B000D012_000730 = 0x7f041046;

        public static final int cfg_str_FPU10AU311_V100B000D012_000731 = 0x7f041047;

        public static final int cfg_str_FPU10AU311_V100B000D012_000732 = 0x7f041048;

        public static final int cfg_str_FPU10AU311_V100B000D012_000733 = 0x7f041049;

        public static final int cfg_str_FPU10AU311_V100B000D012_000734 = 0x7f04104a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000735 = 0x7f04104b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000736 = 0x7f04104c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000737 = 0x7f04104d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000738 = 0x7f04104e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000739 = 0x7f04104f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000740 = 0x7f041050;

        public static final int cfg_str_FPU10AU311_V100B000D012_000741 = 0x7f041051;

        public static final int cfg_str_FPU10AU311_V100B000D012_000742 = 0x7f041052;

        public static final int cfg_str_FPU10AU311_V100B000D012_000743 = 0x7f041053;

        public static final int cfg_str_FPU10AU311_V100B000D012_000744 = 0x7f041054;

        public static final int cfg_str_FPU10AU311_V100B000D012_000745 = 0x7f041055;

        public static final int cfg_str_FPU10AU311_V100B000D012_000746 = 0x7f041056;

        public static final int cfg_str_FPU10AU311_V100B000D012_000747 = 0x7f041057;

        public static final int cfg_str_FPU10AU311_V100B000D012_000748 = 0x7f041058;

        public static final int cfg_str_FPU10AU311_V100B000D012_000749 = 0x7f041059;

        public static final int cfg_str_FPU10AU311_V100B000D012_000750 = 0x7f04105a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000751 = 0x7f04105b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000752 = 0x7f04105c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000753 = 0x7f04105d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000754 = 0x7f04105e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000755 = 0x7f04105f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000756 = 0x7f041060;

        public static final int cfg_str_FPU10AU311_V100B000D012_000757 = 0x7f041061;

        public static final int cfg_str_FPU10AU311_V100B000D012_000758 = 0x7f041062;

        public static final int cfg_str_FPU10AU311_V100B000D012_000759 = 0x7f041063;

        public static final int cfg_str_FPU10AU311_V100B000D012_000760 = 0x7f041064;

        public static final int cfg_str_FPU10AU311_V100B000D012_000761 = 0x7f041065;

        public static final int cfg_str_FPU10AU311_V100B000D012_000762 = 0x7f041066;

        public static final int cfg_str_FPU10AU311_V100B000D012_000763 = 0x7f041067;

        public static final int cfg_str_FPU10AU311_V100B000D012_000764 = 0x7f041068;

        public static final int cfg_str_FPU10AU311_V100B000D012_000765 = 0x7f041069;

        public static final int cfg_str_FPU10AU311_V100B000D012_000766 = 0x7f04106a;

        public static final int cfg_str_FPU10AU311_V100B000D012_000767 = 0x7f04106b;

        public static final int cfg_str_FPU10AU311_V100B000D012_000768 = 0x7f04106c;

        public static final int cfg_str_FPU10AU311_V100B000D012_000769 = 0x7f04106d;

        public static final int cfg_str_FPU10AU311_V100B000D012_000770 = 0x7f04106e;

        public static final int cfg_str_FPU10AU311_V100B000D012_000771 = 0x7f04106f;

        public static final int cfg_str_FPU10AU311_V100B000D012_000772 = 0x7f041070;

        public static final int cfg_str_FPU10AU311_V100B000D012_000773 = 0x7f041071;

        public static final int cfg_str_FPU10AU311_V100B000D012_000774 = 0x7f041072;

        public static final int cfg_str_FPU10AU311_V100B000D012_000775 = 0x7f041073;
    }
}
