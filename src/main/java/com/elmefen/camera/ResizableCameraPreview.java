package com.elmefen.camera;

/**
 * Camera preview of the selfie ads. VideoAdBrowser only declares a field of this type.
 */
public class ResizableCameraPreview {
}
