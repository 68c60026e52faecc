/*
 * Holds the casters of one broadcast session and answers questions across them: which caster is
 * the standard one, which broad ID is current, and whether any caster is still running. It also
 * passes cut or ng to every caster. When more than one caster is present, the YouTube-type caster
 * takes precedence.
 */
package lab.ggoma.screencast.caster;

import java.util.ArrayList;

/*
 *  GGomaCasterList.class
 *  Caster를 모아놓는 ArrayList의 래핑 클래스
 *  Youtube Standard Caster 체크 기능
 * */
public class GGomaCasterList {

    private ArrayList<GGomaCaster> mCasterList = new ArrayList<>();
    private GGomaYoutubeCaster mYoutubeCaster = null;

    public void addCaster(GGomaCaster caster) {
        mCasterList.add(caster);

        // Matched by class rather than by getCasterType(); if several match, the last one added is
        // kept.
        if (caster instanceof GGomaYoutubeCaster) {
            mYoutubeCaster = (GGomaYoutubeCaster)caster;
        }
    }

    public GGomaYoutubeCaster getYoutubeCaster() {
        return mYoutubeCaster;
    }

    public int getListSize() {
        return mCasterList.size();
    }

    public String getCurrentBroadId() {
        // Throws on an empty list. With several casters, the ID of the last YOUTUBE_CASTER wins,
        // otherwise the first caster's ID is used.
        String broadKey = mCasterList.get(0).getBroadId();

        if (getListSize() > 1) {
            for (GGomaCaster caster : mCasterList) {
                if (caster.getCasterType() == GGomaCaster.CasterType.YOUTUBE_CASTER) {
                    broadKey = caster.getBroadId();
                }
            }
        }

        return broadKey;
    }

    public boolean isStandardCaster(GGomaCaster caster) {
        // A lone caster is always the standard one.
        if (getListSize() <= 1) return true;

        return caster.getCasterType() == GGomaCaster.CasterType.YOUTUBE_CASTER;
    }

    public boolean isRun() {
        boolean isRun = false;

        for (GGomaCaster caster : mCasterList) {
            if (caster.getIsStandBy() || caster.getIsOnAir()) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }

    /**
     * Drops the references only; the casters are neither cut nor sent ng.
     */
    public void clearAll() {
        mCasterList.clear();
        mYoutubeCaster = null;
    }

    public void cutAll() {
        for (GGomaCaster caster : mCasterList) {
            caster.cut();
        }
    }

    public void ngAll() {
        for (GGomaCaster caster : mCasterList) {
            caster.ng();
        }
    }

}
