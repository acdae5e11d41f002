package com.zalrinor.android.powerinsight;

// View identifier constants used by the app's layouts.
public final class R {

	public static final class id {
		public static final int login_button=2131361889;
		public static final int logoImageView=2131361881;
		public static final int user_imageview=2131361882;
		public static final int user_et=2131361883;
		public static final int pass_word_imageview=2131361884;
		public static final int pass_word_et=2131361885;
		public static final int remember_cb=2131361888;
		public static final int lv_account=2131361794;
		public static final int tv_username=2131361795;
		public static final int sp_permission=2131361808;
		public static final int tv_account_level=2131361809;
		public static final int sp_account_level=2131361810;
		public static final int tv_company=2131361801;
		public static final int tv_company_location=2131361803;
		public static final int tv_name=2131361799;
		public static final int tv_password=2131361797;
		public static final int tv_permission=2131361807;
		public static final int tv_phone_number=2131361805;
		public static final int tv_ownership=2131361812;
		public static final int sp_ownership=2131361813;
		public static final int tv_old_pwd=2131361875;
		public static final int tv_confirm_new_pwd=2131361879;
		public static final int tv_new_pwd=2131361877;
		public static final int spinner_dropdown_item_view_flag=2131362290;
		public static final int ll_main_pager_title_container=2131361838;
		public static final int ll_main_labelview_container=2131361837;

		public static final int fragment_device_input_view_stringvalue_placeholder_1 = 2131361968; 
		public static final int fragment_device_input_view_stringvalue_placeholder_2 = 2131361969; 
		public static final int fragment_device_input_view_stringvalue_placeholder_3 = 2131361970; 
		public static final int fragment_device_input_view_stringvalue_placeholder_4 = 2131361971; 
		public static final int fragment_device_input_view_stringvalue_placeholder_5 = 2131361972; 
		public static final int fragment_device_input_view_stringvalue_placeholder_6 = 2131361973; 
		public static final int fragment_device_input_view_stringvalue_placeholder_7 = 2131361974; 
		public static final int fragment_device_input_view_stringvalue_placeholder_8 = 2131361975; 

		public static final int fragment_device_input_view_stringvalue_bar_8_1 = 2131362009; 
		public static final int fragment_device_input_view_stringvalue_bar_8_2 = 2131362010; 

		public static final int fragment_device_mppt_input_linearlayout_stringvalue_1 = 2131362063;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_2 = 2131362067;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_3 = 2131362071;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_4 = 2131362075;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_5 = 2131362079;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_6 = 2131362083;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_7 = 2131362087;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_8 = 2131362091;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_9 = 2131362095;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_10 = 2131362099;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_11 = 2131362103;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_12 = 2131362107;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_13 = 2131362111;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_14 = 2131362115;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_15 = 2131362119;
		public static final int fragment_device_mppt_input_linearlayout_stringvalue_16 = 2131362123;
		
		public static final int fragment_device_mppt_input_textview_stringvalue_min=2131362060;
		public static final int fragment_device_mppt_input_textview_stringvalue_middle=2131362061;
		public static final int fragment_device_mppt_input_textview_stringvalue_max=2131362062;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_1 = 2131362064;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_2 = 2131362068; 
		public static final int fragment_device_mppt_input_textview_stringvalue_text_3 = 2131362072;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_4 = 2131362076;  
		public static final int fragment_device_mppt_input_textview_stringvalue_text_5 = 2131362080;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_6 = 2131362084; 
		public static final int fragment_device_mppt_input_textview_stringvalue_text_7 = 2131362088;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_8 = 2131362092;  
		public static final int fragment_device_mppt_input_textview_stringvalue_text_9 = 2131362096;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_10 = 2131362100; 
		public static final int fragment_device_mppt_input_textview_stringvalue_text_11 = 2131362104;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_12 = 2131362108;  
		public static final int fragment_device_mppt_input_textview_stringvalue_text_13 = 2131362112;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_14 = 2131362116; 
		public static final int fragment_device_mppt_input_textview_stringvalue_text_15 = 2131362120;
		public static final int fragment_device_mppt_input_textview_stringvalue_text_16 = 2131362124;  


		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_1 = 2131362044; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_2 = 2131362045; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_3 = 2131362046; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_4 = 2131362047; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_5 = 2131362048; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_6 = 2131362049; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_7 = 2131362050; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_8 = 2131362051; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_9 = 2131362052; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_10 = 2131362053;
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_11 = 2131362054; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_12 = 2131362055; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_13 = 2131362056; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_14 = 2131362057; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_15 = 2131362058; 
		public static final int fragment_device_mppt_input_view_stringvalue_placeholder_16 = 2131362059; 

		public static final int fragment_device_mppt_input_view_stringvalue_bar_1_1 = 2131362065;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_1_2 = 2131362066;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_2_1 = 2131362069;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_2_2 = 2131362070;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_3_1 = 2131362073;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_3_2 = 2131362074;

		public static final int fragment_device_mppt_input_view_stringvalue_bar_4_1 = 2131362077;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_4_2 = 2131362078;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_5_1 = 2131362081;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_5_2 = 2131362082;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_6_1 = 2131362085;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_6_2 = 2131362086;

		public static final int fragment_device_mppt_input_view_stringvalue_bar_7_1 = 2131362089;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_7_2 = 2131362090;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_8_1 = 2131362093;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_8_2 = 2131362094;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_9_1 = 2131362097;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_9_2 = 2131362098;

		public static final int fragment_device_mppt_input_view_stringvalue_bar_10_1 = 2131362101;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_10_2 = 2131362102;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_11_1 = 2131362105;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_11_2 = 2131362106;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_12_1 = 2131362109;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_12_2 = 2131362110;

		public static final int fragment_device_mppt_input_view_stringvalue_bar_13_1 = 2131362113;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_13_2 = 2131362114;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_14_1 = 2131362117;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_14_2 = 2131362118;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_15_1 = 2131362121;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_15_2 = 2131362122;

		public static final int fragment_device_mppt_input_view_stringvalue_bar_16_1 = 2131362125;
		public static final int fragment_device_mppt_input_view_stringvalue_bar_16_2 = 2131362126;
		
		
		public static final int fragment_device_mppt_input_textview_m1_stringsn_1 = 2131362028;
		public static final int fragment_device_mppt_input_textview_m1_stringsn_2 = 2131362029;
		public static final int fragment_device_mppt_input_textview_m1_stringsn_3 = 2131362030;
		public static final int fragment_device_mppt_input_textview_m1_stringsn_4 = 2131362031;
		
		public static final int fragment_device_mppt_input_textview_m2_stringsn_1 = 2131362032;
		public static final int fragment_device_mppt_input_textview_m2_stringsn_2 = 2131362033;
		public static final int fragment_device_mppt_input_textview_m2_stringsn_3 = 2131362034;
		public static final int fragment_device_mppt_input_textview_m2_stringsn_4 = 2131362035;
		
		public static final int fragment_device_mppt_input_textview_m3_stringsn_1 = 2131362036;
		public static final int fragment_device_mppt_input_textview_m3_stringsn_2 = 2131362037;
		public static final int fragment_device_mppt_input_textview_m3_stringsn_3 = 2131362038;
		public static final int fragment_device_mppt_input_textview_m3_stringsn_4 = 2131362039;
		
		public static final int fragment_device_mppt_input_textview_m4_stringsn_1 = 2131362040;
		public static final int fragment_device_mppt_input_textview_m4_stringsn_2 = 2131362041;
		public static final int fragment_device_mppt_input_textview_m4_stringsn_3 = 2131362042;
		public static final int fragment_device_mppt_input_textview_m4_stringsn_4 = 2131362043;
		
		   public static final int fragment_device_mppt_input_textview_mpptpower_mpptsn_1 = 2131362127;
		    public static final int fragment_device_mppt_input_textview_mpptpower_mpptsn_2 = 2131362128;
		    public static final int fragment_device_mppt_input_textview_mpptpower_mpptsn_3 = 2131362129;
		    public static final int fragment_device_mppt_input_textview_mpptpower_mpptsn_4 = 2131362130;
		    public static final int fragment_device_mppt_input_textview_mppt1_input_power = 2131362131;
		    public static final int fragment_device_mppt_input_textview_mppt2_input_power = 2131362132;
		    public static final int fragment_device_mppt_input_textview_mppt3_input_power = 2131362133;
		    public static final int fragment_device_mppt_input_textview_mppt4_input_power = 2131362134;
		    public static final int fragment_device_mppt_input_textview_mpptcurvol_mpptsn_1 = 2131362135;
		    public static final int fragment_device_mppt_input_textview_mpptcurvol_mpptsn_2 = 2131362136;
		    public static final int fragment_device_mppt_input_textview_mpptcurvol_mpptsn_3 = 2131362137;
		    public static final int fragment_device_mppt_input_textview_mpptcurvol_mpptsn_4 = 2131362138;
		    public static final int fragment_device_mppt_input_textview_mpptcurrent_1 = 2131362139;
		    public static final int fragment_device_mppt_input_textview_mpptcurrent_2 = 2131362140;
		    public static final int fragment_device_mppt_input_textview_mpptcurrent_3 = 2131362141;
		    public static final int fragment_device_mppt_input_textview_mpptcurrent_4 = 2131362142;
		    public static final int fragment_device_mppt_input_textview_mpptvoltage_1 = 2131362143;
		    public static final int fragment_device_mppt_input_textview_mpptvoltage_2 = 2131362144;
		    public static final int fragment_device_mppt_input_textview_mpptvoltage_3 = 2131362145;
		    public static final int fragment_device_mppt_input_textview_mpptvoltage_4 = 2131362146;
		    
		    public static final int fragment_device_mppt_input_textview_bus_voltage = 2131362148;
		    public static final int fragment_device_mppt_input_system_temperature_linearlayout = 2131362149;
		    public static final int fragment_device_mppt_input_system_temperature = 2131362150;
		
		
		public static final int fragment_device_output_powerchart = 2131362151;
		public static final int fragment_device_output_textview_pf = 2131362159;
		public static final int fragment_device_output_textview_grid_voltage_lineca = 2131362155;
		public static final int fragment_device_output_textview_grid_voltage_linebc = 2131362154;
		public static final int fragment_device_output_textview_grid_voltage_lineab = 2131362153;
		public static final int fragment_device_output_textview_output_current_c = 2131362158;
		public static final int fragment_device_output_textview_output_current_b = 2131362157;
		public static final int fragment_device_output_textview_output_current_a = 2131362156;
		public static final int fragment_device_output_textview_total_active_power = 2131362160;
		public static final int fragment_device_output_textview_total_reactive_power = 2131362161;
		public static final int fragment_device_output_textview_grid_frequency = 2131362152;

		public static final int ll_device_power_grid_active_power = 2131362171;
		public static final int tv_device_power_grid_active_power_a = 2131362172;
		public static final int tv_device_power_grid_active_power_b = 2131362173;
		public static final int tv_device_power_grid_active_power_c = 2131362174;

		public static final int tv_device_power_grid_active_power_a_value =2131362233;
		public static final int tv_device_power_grid_active_power_b_value =2131362234;
		public static final int tv_device_power_grid_active_power_c_value =2131362235;

		public static final int ll_device_power_grid_reactive_power = 2131362236;
		public static final int tv_device_power_grid_reactive_power_a = 2131362237;
		public static final int tv_device_power_grid_reactive_power_b = 2131362238;
		public static final int tv_device_power_grid_reactive_power_c = 2131362239;
		public static final int tv_device_power_grid_reactive_power_a_value = 2131362240;
		public static final int tv_device_power_grid_reactive_power_b_value = 2131362241;
		public static final int tv_device_power_grid_reactive_power_c_value = 2131362242;


		public static final int ll_device_power_grid_apparent_power = 2131362226;
		public static final int tv_device_power_grid_apparent_power_a = 2131362227;
		public static final int tv_device_power_grid_apparent_power_b = 2131362228;
		public static final int tv_device_power_grid_apparent_power_c = 2131362229;
		public static final int tv_device_power_grid_apparent_power_a_value = 2131362230;
		public static final int tv_device_power_grid_apparent_power_b_value = 2131362231;
		public static final int tv_device_power_grid_apparent_power_c_value = 2131362232;

		public static final int tv_device_power_grid_current_voltage_a = 2131362217;
		public static final int tv_device_power_grid_current_voltage_b = 2131362218;
		public static final int tv_device_power_grid_current_voltage_c = 2131362219;
		public static final int tv_device_power_grid_current_a_value = 2131362220;
		public static final int tv_device_power_grid_current_b_value = 2131362221;
		public static final int tv_device_power_grid_current_c_value = 2131362222;
		public static final int tv_device_power_grid_voltage_a_value = 2131362223;
		public static final int tv_device_power_grid_voltage_b_value = 2131362224;
		public static final int tv_device_power_grid_voltage_c_value = 2131362225;

		public static final int tv_device_power_grid_power_factor_value = 2131362244;
		public static final int tv_device_power_grid_freq_value = 2131362245;

		public static final int ll_device_power_grid_power_factor=2131362243;

		public static final int ll_device_load_reactive_power=2131362210;
		public static final int tv_device_load_reactive_power_a=2131362211;
		public static final int tv_device_load_reactive_power_b=2131362212;
		public static final int tv_device_load_reactive_power_c=2131362213;
		public static final int tv_device_load_reactive_power_a_value=2131362214;
		public static final int tv_device_load_reactive_power_b_value=2131362215;
		public static final int tv_device_load_reactive_power_c_value=2131362216;

		public static final int tv_device_load_active_power_a=2131362204;
		public static final int tv_device_load_active_power_b=2131362205;
		public static final int tv_device_load_active_power_c=2131362206;
		public static final int tv_device_load_active_power_a_value=2131362207;
		public static final int tv_device_load_active_power_b_value=2131362208;
		public static final int tv_device_load_active_power_c_value=2131362209;

		public static final int tv_device_load_current_a=2131362195;
		public static final int tv_device_load_current_b=2131362196;
		public static final int tv_device_load_current_c=2131362197;
		public static final int tv_device_load_current_n=2131362198;
		public static final int tv_device_load_current_a_value=2131362199;
		public static final int tv_device_load_current_b_value=2131362200;
		public static final int tv_device_load_current_c_value=2131362201;
		public static final int tv_device_load_current_n_value=2131362202;

		public static final int ll_device_load_active_power=2131362203;
		public static final int ll_device_load_current=2131362194;

		public static final int ll_device_comp_current=2131362162;
		public static final int tv_device_comp_current_a=2131362163;
		public static final int tv_device_comp_current_b=2131362164;
		public static final int tv_device_comp_current_c=2131362165;
		public static final int tv_device_comp_current_n=2131362166;
		public static final int tv_device_comp_current_a_value=2131362167;
		public static final int tv_device_comp_current_b_value=2131362168;
		public static final int tv_device_comp_current_c_value=2131362169;
		public static final int tv_device_comp_current_n_value=2131362170;

		public static final int ll_device_comp_output_power_a=2131362175;
		public static final int tv_device_comp_output_power_bar_a_1=2131362176;
		public static final int tv_device_comp_output_power_bar_a_2=2131362177;
		public static final int ll_device_comp_output_power_b=2131362178;
		public static final int tv_device_comp_output_power_bar_b_1=2131362179;
		public static final int tv_device_comp_output_power_bar_b_2=2131362180;
		public static final int ll_device_comp_output_power_c=2131362181;
		public static final int tv_device_comp_output_power_bar_c_1=2131362182;
		public static final int tv_device_comp_output_power_bar_c_2=2131362183;
		public static final int ll_device_comp_system_temperature=2131362184;
		public static final int tv_device_comp_system_temperature_value=2131362185;

		public static final int fragment_dialog_tv_permission=2131362246;
		public static final int fragment_dialog_tv_account_level=2131362252;
	
		public static final int fragment_dialog_filter_button_cancel=2131362256;
		public static final int fragment_dialog_filter_button_ok=2131362257;
		
		public static final int fragment_dialog_input_textview_paramname=2131362258;
		public static final int fragment_dialog_input_edittext_paramvalue=2131362259;
		public static final int fragment_dialog_input_textview_paramdescription=2131362260;
		public static final int fragment_dialog_input_button_cancel=2131362261;
		public static final int fragment_dialog_input_button_ok=2131362262;
		
		public static final int fragment_dialog_message_textview_msg=2131362263;
		public static final int fragment_dialog_message_button_ok=2131362264;
		
		public static final int fragment_dialog_question_textview_msg=2131362265;
		public static final int fragment_dialog_question_button_cancel=2131362266;
		public static final int fragment_dialog_question_button_ok=2131362267;
		
		public static final int fragment_dialog_select_textview_paramname=2131362268;
		public static final int fragment_dialog_select_listview=2131362269;
		
		public static final int param_list_item_imageview_toright=2131362283;
		public static final int param_list_item_linearlayout=2131362284;
		public static final int param_list_item_textview_paramname=2131362285;
		public static final int param_list_item_textview_paramvalue=2131362286;
		public static final int param_list_item_textview_paramdescription=2131362287;
		
		public static final int param_value_list_item_textview=2131362289;
		public static final int item_device_info_model=2131362186;

		public static final int item_device_info_serial_number =2131362187;
		public static final int item_device_info_kenel_version1 =2131362188;
		public static final int item_device_info_kenel_version2 =2131362189;
		public static final int item_device_info_monitor_verison=2131362190;
		public static final int item_device_info_rs485_node=2131362191;
		public static final int item_device_info_rs485_bautrate=2131362192;
		public static final int param_list_item_view_editflag=2131362282;

		public static final int param_list_item_view_line=2131362288;
		public static final int item_device_info_wifi_address=2131362193;
		public static final int id_tv_loadingmsg=2131362297;
		
		public static final int tv_labelview_value=2131362277;
		public static final int iv_config=2131362273;
		
		public static final int tv=2131362279;
		public static final int tv2=2131362280;
		
		public static final int ll_username_user=2131362274;
		public static final int ll_permission_level=2131362275;
		public static final int tv_labelview_name=2131362278;
		public static final int linearlayout=2131362291;
		public static final int loadingImageView=2131362296;
		public static final int textview1=2131362292;
		public static final int textview2=2131362293;
		public static final int textview3=2131362294;
	};

}
