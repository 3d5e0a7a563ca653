/*
 * The three video quality levels.
 */
package com.calvodor.av.entity;

/** 视频画质: low 352x288, medium 640x480, high 1280x720. */
public enum VideoQuality {
	VIDEO_QUALITY_LOW, VIDEO_QUALITY_MEDIUM, VIDEO_QUALITY_HIGH
}
