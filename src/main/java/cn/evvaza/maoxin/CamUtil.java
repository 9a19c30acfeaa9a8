/*
 * Picks one logical camera facing the requested way by scoring every candidate. A first pass on
 * API 28 and above collects ids that are listed as physical sub-cameras, and the second pass skips
 * those ids. The score adds the focal length's distance from 6.5 mm to a near-focus penalty.
 * Lenses outside 4 to 9.5 mm get an extra 100. The lowest score wins, and on a tie the earlier id
 * is kept.
 */
package cn.evvaza.maoxin;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/** 相机选择工具：按焦距与最近对焦距离挑选指定朝向的摄像头，跳过多摄的物理子镜头。 */
public final class CamUtil {
    private CamUtil() {}

    /** 选定摄像头的 ID、传感器方向与闪光灯可用性 */
    public static class Pick {
        public String id;
        public int sensorOrientation = 90;
        public boolean flashAvailable = false;
    }

    /** 返回焦距最接近 6.5mm、最近对焦距离较短的镜头；没有合适镜头时返回 null */
    public static Pick pickCamera(CameraManager mgr, int whichFacing) throws Exception {
        Set<String> physical = new HashSet<>();
        for (String id : mgr.getCameraIdList()) {
            if (Build.VERSION.SDK_INT >= 28) {
                try {
                    CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
                    // Errors in this first pass are ignored; the second pass has no catch, so its
                    // errors reach the caller.
                    physical.addAll(ch.getPhysicalCameraIds());
                } catch (Exception ignored) {}
            }
        }
        Pick best = null;
        double bestScore = Double.MAX_VALUE;
        for (String id : mgr.getCameraIdList()) {
            CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != whichFacing) continue;
            if (physical.contains(id)) continue; // 跳过作为物理子镜头的 ID
            float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focals == null || focals.length == 0) continue;
            // 取最接近 6.5mm 的焦距
            float pick6_5 = focals[0];
            // Strict less-than keeps the earlier focal length when two are equally close to 6.5.
            for (float f : focals) if (Math.abs(f - 6.5f) < Math.abs(pick6_5 - 6.5f)) pick6_5 = f;
            Float minF = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // 平台给的是屈光度（1/米），换成厘米；未知时按 12 计
            float minFocus = (minF == null || minF <= 0f) ? 12f : 100f / minF;
            double score;
            if (pick6_5 >= 4f && pick6_5 <= 9.5f) {
                // E.g. 6.0 mm at 10 cm: 0.5 + 10 × 0.15 = 2.0. The cap at 40 cm limits the focus
                // penalty to 6.
                score = Math.abs(pick6_5 - 6.5f) + Math.min(minFocus, 40f) * 0.15;
            } else {
                // 焦距超出 4~9.5mm 的镜头大幅降分
                score = Math.abs(pick6_5 - 6.5f) + 100f;
            }
            // Strict less-than, so the first camera listed wins a tie.
            if (score < bestScore) {
                best = new Pick();
                best.id = id;
                best.sensorOrientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                best.flashAvailable = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                bestScore = score;
            }
        }
        return best;
    }

}
