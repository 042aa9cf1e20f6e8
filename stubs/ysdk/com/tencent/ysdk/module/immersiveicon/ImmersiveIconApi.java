// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.immersiveicon;

import java.util.ArrayList;
import java.util.List;

/** Records each feature of the floating icon (bbs, vplayer) that the game asks for. */
public class ImmersiveIconApi {
    private static final ImmersiveIconApi INSTANCE = new ImmersiveIconApi();
    public final List<String> performed = new ArrayList<>();

    public static ImmersiveIconApi getInstance() {
        return INSTANCE;
    }

    public void performFeature(String feature) {
        performed.add(feature);
    }
}
