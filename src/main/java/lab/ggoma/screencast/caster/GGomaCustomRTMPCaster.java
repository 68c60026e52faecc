/*
 * Runs a caster for a user-supplied RTMP target that goes on air as soon as the base wait timer
 * first calls action(), 16 ticks after setCasterInfo. standby() only registers a broad config
 * holding the title, so the wait starts only when setCasterInfo is called separately.
 */
package lab.ggoma.screencast.caster;

import android.content.Context;

import lab.ggoma.config.GGomaBroadConfig;
import lab.ggoma.config.GGomaConfig;

/*
*   GGomaCustomRTMPCaster 클래스
*   GGomaCaster 를 상속받아 수정
*   Custom RTMP 중계 호출
**/
public class GGomaCustomRTMPCaster extends GGomaCaster {

    public GGomaCustomRTMPCaster(Context context) {
        super(context);
        casterType = CasterType.CUSTOM_RTMP_CASTER;
        mConfigKey = GGomaCustomRTMPCaster.class.getSimpleName();
    }

    @Override
    public void standby(GGomaConfig config) {
        super.standby(config);

        GGomaBroadConfig broadConfig = new GGomaBroadConfig();
        broadConfig.mBroadTitle = config.mBroadTitle;
        config.addBroadConfig(mConfigKey, broadConfig);

    }

    @Override
    protected void action() {
        super.action();
        setTransitionStart();
    }

    @Override
    public void cut() {
        // The flags are cleared before the OFFAIR event, so a listener already reads this caster
        // as stopped.
        mIsOnAir = false;
        mIsStandBy = false;
        super.cut();
    }

    /**
     * Empty: ng() sends no OFFAIR or ACCIDENT here and leaves the flags unchanged.
     */
    @Override
    public void ng() {}

}
