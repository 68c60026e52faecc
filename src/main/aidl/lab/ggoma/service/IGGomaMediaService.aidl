package lab.ggoma.service;

import android.content.Intent;

interface IGGomaMediaService {
    boolean isAvailable();
    void startRecordTargetGame(String packageName, String className, boolean isShowMsg);
    void setScreenShareEnable(boolean enable);
    void pickPhoto(in Intent resultIntent);
    void createMediaProjection(int resultCode, in Intent resultIntent);
    boolean isRun();
    boolean isRecordMode();
    void checkRaidMode(in Intent intent, String currentPackageName);
    void checkLiveAvailableResult(int result, boolean ytEnable);
}
