/*
 * Stores app-wide user settings (display unit, first-run prompt flags, sensor update rate,
 * recovery-test state and help switches) through a PreferenceHelper built from the application
 * context. getInstance lazily creates one shared object, and its constructor fills the static
 * preference field that every accessor uses. Each setter writes one key, and the matching getter
 * reads that key back, returning a fixed default when nothing has been saved yet. Boolean flags
 * come in pairs: the same name with a boolean argument writes, and with no argument reads.
 */
package com.qualario.jetblackpro.models;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.utils.preference.PreferenceHelper;

public class UserDefaults {

    public static final String  IRCDefaultsKeyToken = "IRC_autoToken";
    public static final String  IRCDefaultsKeyUnit = "IRC_unit";

    public static final String IRCDefaultsKeyMusic = "IRC_music";
    public static final String IRCDefaultsKeyCommentary = "IRC_commentary";

    /**
     * This key differs from IRC_helpDictionary; helpDictionary() and setHelpDictionary() use only
     * IRC_helpDictionary.
     */
    public static final String IRCDefaultsKeyHelpDictionary = "IRCDefaultsKeyHelpDictionary";//关闭帮助词典

    public static final String IRCDefaultsKeyAskedFitnessTestDue = "IRCDefaultsKeyAskedFitnessTestDue";
    public static final String IRCDefaultsKeyAskedSelectTrainer = "IRCDefaultsKeyAskedSelectTrainer";
    public static final String IRCDefaultsKeyAskedSelectBike = "IRCDefaultsKeyAskedSelectBike";
    public static final String IRCDefaultsKeyAskedAthleteDetails = "IRCDefaultsKeyAskedAthleteDetails";
    public static final String IRCDefaultsKeyAskedAthleteDetails2 = "IRCDefaultsKeyAskedAthleteDetails2";
    public static final String IRCDefaultsKeyAskedFitnessTest = "IRCDefaultsKeyAskedFitnessTest";

    public static final String IRCDefaultsUpdateRate = "IRCDefaultsUpdateRate";

    /**
     * Candidate gradient update intervals in milliseconds, from 0 up to 60000, which is one
     * minute.
     */
    public static int[] UPDATE_GRADIENT_RATE = {
            0, 5000, 10000, 20000, 30000, 60000
    };// 单位毫秒

    public static final String IRCDefaultsTrainingPeaksAutoUpLoad= "IRCDefaultsTrainingPeaksAutoUpLoad";
    public static final String IRCDefaultsUpdateGradientRate = "IRCDefaultsUpdateGradientRate";

    public static final String IRCDefaultsRecoveryTest = "IRCDefaultsRecoveryTest";
    public static final String IRC_helpDictionary = "IRC_helpDictionary"; //开启或者关闭帮助词典
    /**
     * 恢复测试状态
     */
    public static final int IRCRecoveryTestPrompt = 0;
    public static final int IRCRecoveryTestOn = 1;
    public static final int IRCRecoveryTestOff = 2;

    public static UserDefaults instance;
    public static PreferenceHelper preference;

    /**
     * The first call builds the object, and every later call returns that same object.
     */
    public static UserDefaults getInstance() {
        if (instance == null) {
            instance = new UserDefaults();
        }
        return instance;
    }

    /**
     * The helper is kept in a static field, so all instances share one backing store;
     * AppApplication.get() must already return a usable context when this runs.
     */
    public UserDefaults() {
        preference = PreferenceHelper.getInstance(AppApplication.get());
    }

    public void setUnit(int unit) {
        preference.putInt(IRCDefaultsKeyUnit, unit);
    }

    /**
     * Returns 0 when no unit has been saved; WhisperProTrainer passes this value to Units.convert
     * when turning speed into metres per second.
     */
    public int unit() {
        return preference.getInt(IRCDefaultsKeyUnit, 0);
    }

    public void askedFitnessTestDue(boolean asked) {
        preference.putBoolean(IRCDefaultsKeyAskedFitnessTestDue, asked);
    }

    public boolean askedFitnessTestDue() {
        return preference.getBoolean(IRCDefaultsKeyAskedFitnessTestDue, false);
    }

    /**
     * 是否已经选择过功率计
     */
    public void setAskedSelectTrainer(boolean asked) {
        preference.putBoolean(IRCDefaultsKeyAskedSelectTrainer, asked);
    }
    public boolean askedSelectTrainer() {
        return preference.getBoolean(IRCDefaultsKeyAskedSelectTrainer, false);
    }

    /**
     * 是否已经选择过选择轮轴
     */
    public void setAskedSelectBike(boolean asked) {
        preference.putBoolean(IRCDefaultsKeyAskedSelectBike, asked);
    }
    public boolean askedSelectBike() {
        return preference.getBoolean(IRCDefaultsKeyAskedSelectBike, false);
    }

    /**
     * 是否已经选择过身体测量数据
     */
    public void setAskedAthleteDetails(boolean asked) {
        preference.putBoolean(IRCDefaultsKeyAskedAthleteDetails, asked);
    }
    public boolean askedAthleteDetails() {
        return preference.getBoolean(IRCDefaultsKeyAskedAthleteDetails, false);
    }

    /**
     * 是否已经选择过身体测量数据2
     */
    public void setAskedAthleteDetails2(boolean asked) {
        preference.putBoolean(IRCDefaultsKeyAskedAthleteDetails2, asked);
    }
    public boolean askedAthleteDetails2() {
        return preference.getBoolean(IRCDefaultsKeyAskedAthleteDetails2, false);
    }

    /**
     * 设置心率，功率，速度的更新频率，默认值为0.25
     * @param rate 更新频率
     */
    public void setUpdateRate(float rate){
        preference.putFloat(IRCDefaultsUpdateRate, rate);
    }
    public float getUpdateRate(){
        // Falls back to 0.25 when no rate has been stored, which is the default the setter
        // documents.
        return preference.getFloat(IRCDefaultsUpdateRate, 0.25f);
    }


    /**
     * 设置恢复测试状态
     */
    public void setRecoveryTest(int test) {
        preference.putInt(IRCDefaultsRecoveryTest, test);
    }

    public int recoveryTest() {
        return preference.getInt(IRCDefaultsRecoveryTest, 0);
    }

    /**
     * 是否开启帮助词典
     */
    public boolean helpDictionary(){
        // This global switch defaults to false, whereas the per-feature flags read by isHelp
        // default to true.
        return preference.getBoolean(IRC_helpDictionary, false);
    }

    /**
     * 帮助词典开关
     */
    public void setHelpDictionary(boolean helpDictionary){
        preference.putBoolean(IRC_helpDictionary, helpDictionary);
    }

    /**
     * 是否开启帮助词典功能
     */
    public boolean isHelp(String model){
        // The model string is used directly as the preference key, so it must not equal any key
        // constant in this class; each distinct name keeps its own flag, which stays true until
        // setHelp stores false.
        return preference.getBoolean(model, true);
    }

    /**
     * 帮助词典的功能开关
     */
    public void setHelp(boolean helpDictionary, String model){
        preference.putBoolean(model, helpDictionary);
    }
}
