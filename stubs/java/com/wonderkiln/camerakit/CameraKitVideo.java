// Stand-in for camerakit's recorded-video event.
package com.wonderkiln.camerakit;

public class CameraKitVideo {
}
