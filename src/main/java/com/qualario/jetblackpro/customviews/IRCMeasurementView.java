/*
 * A measurement tile that shows one riding metric, chosen by an integer type, as a name, a value,
 * a unit and a secondary info line. After construction runs init and then setup, setType sets the
 * labels and placeholders, and register subscribes the view to the Otto bus. onUpdateData passes
 * each sensor notification to its update method only when it matches the type, and passes every
 * current-time notification to updateValue. updateValue reads session progress for the track time
 * and refreshes the time, fitness test, goal, gear, target power or trainer resistance display.
 * Fields such as lastRate, lastHeartRate, lastTest and the test offset persist between events, so
 * an animation restarts only when its rate changes and a test countdown carries across ticks.
 */
package com.qualario.jetblackpro.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.APGJBTrainerResistanceView;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;
import com.qualario.jetblackpro.widgets.BaseRelativeLayout;
import com.squareup.otto.Subscribe;

import java.util.Locale;

//計測値View
@SuppressLint("ViewConstructor")
public class IRCMeasurementView extends BaseRelativeLayout {

	//タイプ
	public static final int IRCMeasurementTypeTime = 0;
	public static final int IRCMeasurementTypeSpeed = 1;
	public static final int IRCMeasurementTypeDistance = 2;
	public static final int IRCMeasurementTypeCadence = 3;

	public static final int IRCMeasurementTypePower = 4;

	public static final int IRCMeasurementTypeHeartRate  = 5;
	public static final int IRCMeasurementTypeCalories   = 6;
	public static final int IRCMeasurementTypeGoalCadence = 7;   //ゴールケイデンス
	public static final int IRCMeasurementTypePRE		= 8;   //PRE
	public static final int IRCMeasurementTypeGearIndicator	= 9; //Gear
	public static final int IRCMeasurementTypeGoalIntensity = 10; //Goal Intensity

	public static final int IRCMeasurementTypeTest = 11;             //テスト
	public static final int IRCMeasurementTypeRecoveryTest = 12;

	public static final int IRCMeasurementTypeTrainerResistance = 13; //トレーナー抵抗
	public static final int IRCMeasurementTypeTargetPower = 14; //Target Power

	public static final int IRCMeasurementTypeGrade = 15; //実走由来のGrade

	/**
	 * Colour ladder used by setColorTextViewByLevel, from color1 for the lowest level band to
	 * color10 for level 9 and above.
	 */
	public static int color1  =Color.parseColor("#FFFF00");   //Color #1
	public static int color2  =Color.parseColor("#DAA520");   //Color #2
	public static int color3  =Color.parseColor("#BC8F8F");   //Color #3
	public static int color4  =Color.parseColor("#FF8247");   //Color #4
	public static int color5  =Color.parseColor("#F5DEB3");   //Color #5
	public static int color6  =Color.parseColor("#D2691E");   //Color #6
	public static int color7  =Color.parseColor("#FA8072");   //Color #7
	public static int color8  =Color.parseColor("#FFA07A");   //Color #8
	public static int color9  =Color.parseColor("#FF4500");   //Color #9
	public static int color10 =Color.parseColor("#FF0000");   //Color #10

	//テストデータ
	private FTPModel ftpHistory;
	/**
	 * Set on every tick of an active test action, so the FTP result is reloaded once on the first
	 * tick after the test ends.
	 */
	private boolean needRefreshFTPHistory;

	//テスト経過時間
	protected float testOffSetTime;
	protected boolean testRunning;
	protected TextView name;
	protected TextView value;
	protected TextView unit;
	protected TextView info;	//二つ目の表示用、Sub表示用
	/**
	 * Selects which sensor notifications this view accepts and which branch of updateValue runs;
	 * assigned in setType.
	 */
	protected int type;

	protected ImageView iconHR;	//心拍アニメーション

	public IRCMeasurementView(Context context) {
		super(context);
		// init is overridable and runs inside this constructor, so a subclass override executes
		// before that subclass's own field initializers.
		init(context);
		setup();
	}

	//購読登録
	public void  register() { BusProvider.getInstance().register(this); }
	//購読解除
	public void  unregister() { BusProvider.getInstance().unregister(this); }

	//初期化
	protected void init(Context context)
	{
		// getLayoutId is overridable, so a subclass layout must still provide the ids looked up
		// below.
		initLayout(context, getLayoutId());

		name  =  (TextView) findViewById(R.id.name);
		value =  (TextView) findViewById(R.id.value);
		unit  =  (TextView) findViewById(R.id.unit);
		info  =  (TextView) findViewById(R.id.info);
		iconHR =  findViewById(R.id.heart_img);
	}

	//セットアップ
	public void setup()
	{
		testRunning = false;
	}

	//心拍Data更新
	public void updateHeartRate(NotificationEvent event)
	{
		name.setText(R.string.graph_heart_rate_title);
		float heartRate = event.getData().getFloat(SessionDataCollector.kKeyHeartRateData);
		// One colour band per 10 bpm: 85 bpm gives 8.5 and color9, and 135 bpm gives 13.5 and
		// color10.
		float levelHR = (heartRate / 100.0f) * 10f;
		setColorTextViewByLevel(levelHR);
		unit.setText(Units.unitTypeName(6));
		value.setText(String.valueOf((int)heartRate));

		iconHR.setVisibility(VISIBLE);
		// Seconds per beat: 120 bpm gives 0.5 s, so animateImage fades over 250 ms each way and
		// completes one pulse per beat.
		float rate = 	1f / (heartRate / 60f);
		// The animation restarts only when the interval changes or none is running, so a steady
		// rate does not reset the pulse on every event.
		if (lastHeartRate != rate )
		{
			lastHeartRate = rate;
			animateImage(iconHR, lastHeartRate);
		}
		else if (iconHR.getAnimation() == null){
			animateImage(iconHR, rate);
		};
	}

	//スピードData更新
	public void updateSpeed(NotificationEvent event)
	{
		name.setText(R.string.graph_speed_title);
		float speed = event.getData().getFloat(SessionDataCollector.kKeySpeedData);
		unit.setText(Units.unitTypeName(3));

		value.setText(String.format(Locale.getDefault(),"%.01f",speed));
	}

	//Distance更新
	public void updateDistance(NotificationEvent event)
	{
		name.setText(R.string.distance_title);
		float distance = event.getData().getFloat(SessionDataCollector.kKeyDistanceData);
		unit.setText(Units.unitTypeName(0));

		//10未満は　小数第2位まで表示
		//10以上100未満は小数第1位まで表示
		//100以上は小数点以下非表示
		int D = 0;
		if (distance < 10)
		{
			D = 2;
		}else if (distance < 100)
		{
			D = 1;
		}
		value.setText(String.format("%." + D +"f", distance, D));
	}

	//Cadence更新
	public void updateCadence(NotificationEvent event)
	{
		name.setText(R.string.graph_cadence_title);
		float cadence = event.getData().getFloat(SessionDataCollector.kKeyCadenceData);
		unit.setText(Units.unitTypeName(9));
		value.setText(String.valueOf((int)cadence));
	}

	//Power更新
	public void updatePower(NotificationEvent event)
	{
		name.setText(R.string.graph_power_title);

		//noinspection ConstantConditions
		Bundle data = event.getData();
		float power = data.getFloat(SessionDataCollector.kKeyPowerData);
		boolean isPerceived = data.getBoolean(SessionDataCollector.kKeyPerceivedPower);

		//Powerレベルは100を基準に10%ずつ増加
		float max = 100.0f;
		// One band per 10 W: 65 W gives 6.5 and color7, and anything from 90 W up gives color10.
		float lev = (power / max) * 10f;
		setColorTextViewByLevel(lev);
		// Replaces the title set at the top of the method when the bundle flags the power as
		// perceived.
		int powerTitle = isPerceived ? R.string.graph_perceived_power_title : R.string.graph_power_title;
		name.setText(powerTitle);
		unit.setText(Units.unitTypeName(10));
		value.setText(String.valueOf((int)power));
	}

	//Calories更新
	public void updateCalories(NotificationEvent event)
	{
		//noinspection ConstantConditions
		Bundle data = event.getData();
		double cal = data.getDouble(SessionDataCollector.kKeyCaloriesData);
		String type = data.getString(SessionDataCollector.kKeyCaloriesType);
		// Rounded to a whole number in the device locale; the name and unit come from setType.
		value.setText(String.format(Locale.getDefault(),"%.0f", cal));
		info.setText(type);
	}

	//Grade更新
	public void updateGrade(NotificationEvent event)
	{
		//noinspection ConstantConditions
		Bundle data = event.getData();
		// The float is widened to double and shown with one decimal; the name is never set, either
		// here or in setType.
		double grade = data.getFloat(SessionDataCollector.kKeyGrade);
		value.setText(String.format(Locale.getDefault(),"%.1f", grade));
	}

	//Recover Test data　更新
	public void recoverTestData(NotificationEvent event)
	{
		name.setText(R.string.recovery_test);
		//noinspection ConstantConditions
		Bundle data = event.getData();
		float start = data.getFloat(SessionDataCollector.kKeyRecoveryTestStartHeartRateData);
		float end = data.getFloat(SessionDataCollector.kKeyRecoveryTestEndHeartRateData);
		//どちらかが-1の場合、無効と判断
		boolean valueInvalid = (start == -1.0f) || (end == -1.0f);
		info.setVisibility(valueInvalid ? GONE : VISIBLE);
		unit.setVisibility(valueInvalid ? GONE : VISIBLE);
		info.setText(AppApplication.get().getString(R.string.start_heart_rate, start));
		unit.setText(AppApplication.get().getString(R.string.end_heart_rate, end));
	}

	//経過時間に応じた表示更新
	public void updateValue(NotificationEvent event)
	{
		int current;
		float etime = 0;
		float rtime = 0;
		SessionProgressDataModel progressModel = null;

		//noinspection ConstantConditions
		Bundle data = event.getData();

		// With no bundle, both times stay 0 and progressModel stays null, so only the time branch
		// changes anything.
		if (data != null)
		{
			etime = data.getFloat(SessionDataCollector.kKeyPlayingTime);
			float stime =  data.getFloat(SessionDataCollector.kKeyAudioTrackTime);
			// Remaining time is the total time minus the audio track time, in the same units as
			// the bundle values.
			rtime = data.getFloat(SessionDataCollector.kKeyTotalTime) - stime;	//残り時間
			current = (int)stime;
			// Progress is looked up by whole track seconds: a track time of 65432 gives 65.
			progressModel = SessionProgressDataModel.progressDataForTimeInterval(current / 1000);
		}

		// The active session is cached after the first successful lookup; while none exists, no
		// display updates at all, including time.
		if (activeSession == null)
		{
			activeSession = HistoryModel.getActiveSession();
		}
		if (activeSession == null) return;

		float rate = 0;
		String text;
		switch (type)
		{
			// Elapsed playing time goes to value and remaining time goes to info.
			case IRCMeasurementTypeTime:	//経過、残り時間
				updateTime(etime, rtime);
				break;
			case IRCMeasurementTypeTest:    //テスト
			{
				if (progressModel == null) break;
				String effectAction = progressModel.getCustomAction();
				switch (effectAction)
				{
					// While a test action is active, value shows a countdown of the test length
					// and lastTest records which test ran.
					case "TEST1": 	//5 Min Test
						Log.d("need update ftp history 5m");
						needRefreshFTPHistory = true;
						updateTestTime(getContext().getString(R.string.five_test), etime, 5);
						lastTest = 1;   //5分テスト
						break;
					case "TEST2":	//20 min Test
						Log.d("need update ftp history 20m");
						needRefreshFTPHistory = true;
						updateTestTime(getContext().getString(R.string.twenty_test), etime, 20);
						lastTest = 2;	//20分テスト
						break;
					// Any other action means no test is active. Clearing testRunning lets the next
					// test capture a fresh offset.
					default:
						testRunning = false;

						if (needRefreshFTPHistory) {
							ftpHistory = FTPModel.findLastFTPResult();
							Log.d("update 5m ftp " + ftpHistory);
							needRefreshFTPHistory = false;
						}

						if (ftpHistory != null){
							// A lastTest of 1 shows the 5-minute averages; any other value,
							// including 0 before any test has run, shows the 20-minute averages.
							if (lastTest == 1)	//5分テスト
							{
								name.setText(R.string.five_test_result);
								text = String.format(Locale.getDefault(),"Pwr:%.0f HR:%.0f",
										ftpHistory.getAve5Power(), ftpHistory.getAve5HR());
							}
							else	//20分テスト
							{
								name.setText(R.string.twenty_test_result);
								text = String.format(Locale.getDefault(), "Pwr:%.0f HR:%.0f",
										ftpHistory.getAvePower(), ftpHistory.getAveHR());
							}
							value.setText(text);
						}
						else{
							text = "-:--";
							value.setText(text);
							name.setText(R.string.not_in_test);
						}
						break;
				}
			}
			break;
			// These types are refreshed by their own sensor notifications, so a time tick leaves
			// them untouched.
			case IRCMeasurementTypeSpeed:   //Speed
				break;
			case IRCMeasurementTypeDistance:	//Distance
				break;
			case IRCMeasurementTypePower:
				break;
			case IRCMeasurementTypeGoalCadence:	//RPM
				if(progressModel != null)
				{
					// The raw goal text is shown. A goal of 90 rpm gives 0.667 s per revolution
					// and a 333 ms fade each way; a parse failure keeps the previous rate.
					value.setText(progressModel.getGoalRPM());
					if (progressModel.getGoalRPM() != null)
					{
						try {
							float cadence = Float.parseFloat(progressModel.getGoalRPM());
							rate = (1 / (cadence / 60f));
						} catch (NumberFormatException e) {
							e.printStackTrace();
							rate = lastRate;
						}

					}

					// The same restart rule as the heart icon: restart only on a change, or when
					// the animation was cleared.
					if (rate != lastRate)
					{
						animateTextAtRate(value, rate);
						lastRate = rate;
					}
					else if (value.getAnimation() == null)
					{
						animateTextAtRate(value, lastRate);
					}
				}
				break;
			case IRCMeasurementTypeGoalIntensity:	//Intensity
				if(progressModel != null)
				{
					value.setText(String.valueOf(progressModel.getGoalIntensity()));
				}
				break;
			case IRCMeasurementTypePRE:	//PRE
				if(progressModel != null)
				{
					value.setText(String.valueOf(progressModel.getGoalPRE()));
					try {
						//PREに応じたTextViewカラーの設定
						float valPRE = StringUtil.parseFloat(progressModel.getGoalPRE());
						setColorTextViewByLevel(valPRE);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				break;
			case IRCMeasurementTypeGearIndicator: //Gear
				if(progressModel != null)
				{
					String gearing;
					gearing = progressModel.getGearing();
					// An empty or null gearing leaves the previous text on screen.
					if (!TextUtils.isEmpty(gearing))
					{
						value.setText(gearing.toUpperCase(Locale.getDefault()));
					}
				}
				break;
			case IRCMeasurementTypeTrainerResistance:	//トレーナーへ抵抗値を送信
				if(progressModel != null)
				{
					// Only an APGJBTrainerResistanceView sends a resistance. The value is
					// truncated to an int before it is sent.
					if (this instanceof APGJBTrainerResistanceView)
					{
						int index = (int)progressModel.getResistance();
						((APGJBTrainerResistanceView) this).sendResistanceToTrainer(index, false);
					}
				}
				break;
			case IRCMeasurementTypeTargetPower:	//Target Power
				if(progressModel != null)
				{
					value.setText(String.valueOf(progressModel.getPower()));
				}
				break;
			default:
				break;
		}
	}

	//レベルに応じたTextViewカラーの設定
	private void setColorTextViewByLevel(Float level)
	{
		// Each band [n, n+1) maps to color n+1. Anything below 1, including negatives, gives
		// color1, and a NaN matches no branch, so the colour stays unchanged.
		if (level < 1)
			value.setTextColor(color1);
		else if (level >= 1 && level < 2)
			value.setTextColor(color2);
		else if (level >= 2 && level < 3)
			value.setTextColor(color3);
		else if (level >= 3 && level < 4)
			value.setTextColor(color4);
		else if (level >= 4 && level < 5)
			value.setTextColor(color5);
		else if (level >= 5 && level < 6)
			value.setTextColor(color6);
		else if (level >= 6 && level < 7)
			value.setTextColor(color7);
		else if (level >= 7 && level < 8)
			value.setTextColor(color8);
		else if (level >= 8 && level < 9)
			value.setTextColor(color9);
		else if (level >= 9)
			value.setTextColor(color10);
	}

	//テスト経過時間更新
	public void updateTestTime(String name, float eTime, float min)
	{
		// The first call of a test captures the elapsed time as the offset. Later calls count down
		// from there until setup or a non-test action clears testRunning.
		if (!testRunning)
		{
			testRunning = true;
			testOffSetTime = eTime;
		}

		this.name.setText(name);	//5分テスト　20分テスト
		float ttime = min * 60 * 1000;
		// For 5 minutes, ttime is 300000. With an offset of 10000 and eTime of 70000, 240000
		// remains; the result is clamped at 0 after the test length.
		float rtime = ttime - (eTime - testOffSetTime);
		if (rtime < 0 ) rtime = 0;
		String str = DateUtil.IRC_timeFormatedStringWithTimeInterval((long)rtime, 1);
		value.setText(str);
	}

	//経過時間更新
	public void updateTime(float eTime, float rTime){
		String str = DateUtil.IRC_timeFormatedStringWithTimeInterval((long)eTime);
		value.setText(str);
		str = DateUtil.IRC_timeFormatedStringWithTimeInterval((long)rTime);
		info.setText(str);
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onUpdateData(NotificationEvent event) {
		// Sensor events are filtered by type, so many tiles can share one bus. Every current-time
		// notification reaches updateValue whatever the type.
		String eventType = event.getType();
		if (eventType.equals(SessionDataCollector.IRCHeartRateDataNotification))
		{
			if (type == IRCMeasurementTypeHeartRate){
				updateHeartRate(event);
			}
		}
		else if (eventType.equals("IRCDistanceDataNotification"))
		{
			if (type == IRCMeasurementTypeDistance){
				updateDistance(event);
			}
		}
		else if (eventType.equals("IRCSpeedDataNotification"))
		{
			if (type == IRCMeasurementTypeSpeed){
				updateSpeed(event);
			}
		}
		else if (eventType.equals("IRCCadenceDataNotification"))
		{
			if (type == IRCMeasurementTypeCadence){
				updateCadence(event);
			}
		}
		else if (eventType.equals("IRCPowerDataNotification"))
		{
			if (type == IRCMeasurementTypePower){
				updatePower(event);
			}
		}
		else if (eventType.equals(SessionDataCollector.IRCRecoveryTestDataNotification)){
			if (type == IRCMeasurementTypeRecoveryTest){
				recoverTestData(event);
			}
		}
		else if (eventType.equals(SessionDataCollector.IRCCaloriesNotification)){
			if (type == IRCMeasurementTypeCalories){
				updateCalories(event);
			}
		}
		else if (eventType.equals(SessionDataCollector.IRCGradeNotification))
		{
			if (type == IRCMeasurementTypeGrade){
				updateGrade(event);
			}
		}

		else if (eventType.equals(SessionDataCollector.IRCCurrentTimeNotification))
		{
			updateValue(event);
		}
	}

	//Getter and Setter
	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Stores the type, then resets the labels and placeholders. GoalIntensity sets nothing,
		// and the fitness test type also enlarges its text sizes from dimens.
		this.type = type;
		switch (type)
		{
			case IRCMeasurementTypeTime:
				name.setText(R.string.time_title);
				value.setText("0:00:00");
				break;
			case IRCMeasurementTypeSpeed:
				name.setText(R.string.graph_speed_title);
				value.setText("--.-");
				unit.setText(Units.unitTypeName(3));
				break;
			case IRCMeasurementTypeDistance:
				name.setText(R.string.distance_title);
				value.setText("00.0");
				unit.setText(Units.unitTypeName(0));
				break;
			case IRCMeasurementTypeCadence:
				name.setText(R.string.graph_cadence_title);
				value.setText("---");
				unit.setText(Units.unitTypeName(9));
				break;
			case IRCMeasurementTypePower:
				name.setText(R.string.graph_power_title);
				value.setText("---");
				unit.setText(Units.unitTypeName(10));
				break;
			case IRCMeasurementTypeHeartRate:
				name.setText(R.string.hr_label);
				value.setText("---");
				unit.setText(Units.unitTypeName(6));
				break;
			case IRCMeasurementTypeRecoveryTest:
				name.setText(R.string.recovery_test);
				break;
			case IRCMeasurementTypeTest:
				name.setText(R.string.fitness_test_title);
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getContext().getResources().getDimension(R.dimen.measure_view_test_name_size));
				value.setText("-:--");
				value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getContext().getResources().getDimension(R.dimen.measure_view_test_value_size));
				break;
			case IRCMeasurementTypeGoalCadence:
				name.setText(R.string.goal_rpm_title);
				value.setText("-");
				break;
			case IRCMeasurementTypeGoalIntensity:
				break;
			case IRCMeasurementTypePRE:
				name.setText(R.string.pre_title);
				value.setText("0");
				break;
			case IRCMeasurementTypeCalories:
				name.setText(R.string.calories_title);
				value.setText("0");
				unit.setText(Units.unitTypeName(8));
				break;
			case IRCMeasurementTypeGearIndicator:
				name.setText(R.string.gear_title);
				value.setText("-");
				break;
			case IRCMeasurementTypeGrade:
				value.setText("---");
				unit.setText(R.string.grad_unit);
				break;
			case IRCMeasurementTypeTrainerResistance:
				name.setText(R.string.resistances_title);
				value.setText("0");
				break;
			case IRCMeasurementTypeTargetPower:
				name.setText(R.string.graph_target_power_title);
				value.setText("---");
				unit.setText(Units.unitTypeName(10));
				break;
			default:
				break;
		}
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public void setValue(String value) {
		this.value.setText(value);
	}

	public void setUnit(String unit) {
		this.unit.setText(unit);
	}
	public TextView getInfo() {
		return info;
	}

	/**
	 * Only the field reference is replaced; the view already in the layout stays, and later info
	 * updates go to the given view.
	 */
	public void setInfo(TextView info) {
		this.info = info;
	}

	/**************************************************************************************************/
	protected HistoryModel activeSession;
	/**
	 * Holds 1 or 2, as in the constants below, and stays 0 until a test runs; lastRate and
	 * lastHeartRate hold the last animation intervals in seconds.
	 */
	protected int lastTest;
	protected float lastRate;
	protected float lastHeartRate;
	public static final int IRCLastFitnessTest5Min = 1;
	public static final int IRCLastFitnessTest20Min = 2;

	//Animate with rate
	public void  animateTextAtRate(View tv, float rate)
	{
		tv.clearAnimation();
		// Fades from transparent to opaque over half the interval, then reverses forever, so one
		// full fade-in and fade-out fills one interval: 0.5 s gives 250 ms.
		long duration = (long)((rate/2f)*1000f); //ms

		Log.d("animate rate =" + duration);
		AlphaAnimation animation1 = new AlphaAnimation(0.0f,1.0f);
		animation1.setDuration(duration);
		animation1.setRepeatCount(Animation.INFINITE);
		animation1.setRepeatMode(Animation.REVERSE);
		tv.startAnimation(animation1);
	};

	public void animateImage(View iv, float rate){
		iv.clearAnimation();
		if (rate == 0){
			// A zero interval becomes 60/480 = 0.125 s, which gives a 62 ms fade each way.
			rate = 60f / 480f;
		};
		long duration = (long)((rate/2)*1000); //ms
		AlphaAnimation animation1 = new AlphaAnimation(0.0f,1.0f);
		animation1.setDuration(duration);
		animation1.setRepeatCount(Animation.INFINITE);
		animation1.setRepeatMode(Animation.REVERSE);
		iv.startAnimation(animation1);
	};

	/**
	 * Subclasses override this to supply their own layout.
	 */
	protected int getLayoutId() {
		return R.layout.layout_measurement;
	}

}
