package com.starmicronics.stariodevicesetting;

/** The network setting of a printer; it holds the steady LAN setting. */
public class StarNetworkSetting {
    private SteadyLanSetting steadyLanSetting;

    public SteadyLanSetting getSteadyLanSetting() {
        return steadyLanSetting;
    }

    public void setSteadyLanSetting(SteadyLanSetting steadyLanSetting) {
        this.steadyLanSetting = steadyLanSetting;
    }
}
