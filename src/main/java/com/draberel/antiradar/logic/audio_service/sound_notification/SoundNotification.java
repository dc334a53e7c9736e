/*
 * Playable notification: its sounds, whether still relevant, and whether it needs pause.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.sound.Sound;

import java.util.List;

public interface SoundNotification
{
	List<Sound> getSounds();
	boolean isActual();
	boolean needsPause();
}
