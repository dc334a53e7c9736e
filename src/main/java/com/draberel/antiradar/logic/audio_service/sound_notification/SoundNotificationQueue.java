/*
 * Plays sound notifications one at a time through a SoundPlayer it owns. addNotification either
 * starts a notification at once or appends it behind the current one. When the player reports that
 * all sounds have ended, the queue records the finish time, tells observers, and makes the next
 * queued notification that is still actual the current one. A notification that needs a pause
 * waits until 2,000 ms have passed since the last finish, using a scheduled timer guarded by
 * scheduledPlaybackId. The queue's own monitor guards all shared state, including inside timer
 * callbacks.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.SoundPlayer;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoundNotificationQueue implements SoundPlayer.SoundPlayerDelegate
{
	// MARK: - Public Nested Types
	public interface Observer
	{
		void soundNotificationQueueWillStartPlaying(SoundNotificationQueue queue, SoundNotification notification);
		void soundNotificationQueueDidFinishPlaying(SoundNotificationQueue queue, SoundNotification notification);
	}

	// MARK: - Private Properties
	private final SoundPlayer soundPlayer;
	private final List<Observer> observers;
	private final List<SoundNotification> queuedNotifications;
	/**
	 * Fixed at 2,000 ms in the constructor; this is the gap required after the last finish before
	 * a notification whose needsPause is true may play.
	 */
	private final long minimumPauseDuration;
	/**
	 * Stays set while a pause timer is pending, so notifications added during the wait are queued
	 * rather than played.
	 */
	private SoundNotification currentNotification;
	/**
	 * Null until the first notification finishes; stopping playback also sets it.
	 */
	private Date playingFinishDate;
	/**
	 * Identifies the latest scheduled playback; a timer whose id no longer matches does nothing.
	 */
	private long scheduledPlaybackId;

	// MARK: - Constructor
	public SoundNotificationQueue()
	{
		soundPlayer = new SoundPlayer();
		soundPlayer.setDelegate(this);
		minimumPauseDuration = 2_000L;
		queuedNotifications = new ArrayList<>();
		observers = new ArrayList<>();
	}

	// MARK: - Public
	public synchronized void addNotification(SoundNotification notification)
	{
		// When playback is not allowed, the notification is dropped, not queued.
		if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed()) return;

		if (currentNotification != null)
		{
			queuedNotifications.add(notification);
			return;
		}

		currentNotification = notification;
		processNotification();
	}

	public synchronized void clearNotifications()
	{
		queuedNotifications.clear();
	}

	public synchronized boolean hasCurrentNotification()
	{
		return currentNotification != null;
	}

	public synchronized void stopPlayingCurrentNotification()
	{
		if (currentNotification == null) return;
		soundPlayer.stopAll();
		// Bumping the id makes any pending pause timer do nothing when it fires.
		scheduledPlaybackId++;
		finishPlayingNotification();
	}

	public synchronized Date getPlayingFinishDate()
	{
		return playingFinishDate;
	}

	public synchronized void addObserver(Observer observer)
	{
		observers.add(observer);
	}

	public synchronized void removeObserver(Observer observer)
	{
		observers.remove(observer);
	}

	// MARK: - Implementation of SoundPlayerDelegate
	@Override
	public void soundPlayerDidBeginPlayingSound(SoundPlayer player, Sound sound)
	{
		// nothing
	}

	@Override
	public void soundPlayerDidEndPlayingSound(SoundPlayer player, Sound sound)
	{
		// nothing
	}

	@Override
	public synchronized void soundPlayerDidEndPlayingAllSounds(SoundPlayer player)
	{
		finishPlayingNotification();
	}

	// MARK: - Private Methods
	private void processNotification()
	{
		// Null means play now; a value is the remaining wait in milliseconds.
		Long pauseDuration = getPauseDuration(currentNotification);
		if (pauseDuration != null)
		{
			scheduleNotificationPlayback(pauseDuration);
		}
		else
		{
			playNotification();
		}
	}

	private void playNotification()
	{
		notifyWillStartPlaying(currentNotification);
		List<Sound> sounds = currentNotification.getSounds();
		soundPlayer.addSounds(sounds);
	}

	private void finishPlayingNotification()
	{
		// Set before observers are told, so an observer reading getPlayingFinishDate during the
		// callback sees this finish.
		playingFinishDate = new Date();
		notifyDidFinishPlaying(currentNotification);

		if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed())
		{
			resetNotificationState();
		}
		else
		{
			checkQueuedNotifications();
		}
	}

	private void checkQueuedNotifications()
	{
		SoundNotification notification = null;
		// Stale notifications are discarded from the head until one reports isActual true; if none
		// does, the queue ends empty and idle.
		while (!queuedNotifications.isEmpty())
		{
			notification = queuedNotifications.get(0);
			queuedNotifications.remove(0);
			if (notification.isActual()) break;
			notification = null;
		}

		if (notification == null)
		{
			currentNotification = null;
			return;
		}

		currentNotification = notification;
		processNotification();
	}

	private void resetNotificationState()
	{
		queuedNotifications.clear();
		currentNotification = null;
	}

	private void scheduleNotificationPlayback(long afterMilliseconds)
	{
		LogWriter.log(getClass().getSimpleName() + " scheduleNotificationPlayback: Timer start");
		// Each schedule takes a new id, so only the latest timer acts.
		final long playbackId = ++scheduledPlaybackId;
		ScheduledExecutor.schedule(() -> {
			synchronized (SoundNotificationQueue.this)
			{
				if (playbackId == scheduledPlaybackId) checkScheduledNotification();
			}
		}, afterMilliseconds);

	}

	private void checkScheduledNotification()
	{
		if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed())
		{
			resetNotificationState();
			return;
		}

		// A notification that went stale during the pause is dropped and the queue moves on.
		if (!currentNotification.isActual())
		{
			checkQueuedNotifications();
			return;
		}

		playNotification();
	}

	private Long getPauseDuration(SoundNotification notification)
	{
		if (!notification.needsPause()) return null;
		if (playingFinishDate == null) return null;
		// Example: a finish 500 ms ago gives 2,000 - 500 = 1,500 ms to wait, while a finish 2,000
		// ms or more ago gives null.
		long milisecondsAfterCurrentNotification = new Date().getTime() - playingFinishDate.getTime();
		if (milisecondsAfterCurrentNotification >= minimumPauseDuration) return null;
		return minimumPauseDuration - milisecondsAfterCurrentNotification;
	}

	private void notifyWillStartPlaying(SoundNotification notification)
	{
		for(Observer observer: observers)
		{
			observer.soundNotificationQueueWillStartPlaying(this, notification);
		}
	}

	private void notifyDidFinishPlaying(SoundNotification notification)
	{
		for(Observer observer: observers)
		{
			observer.soundNotificationQueueDidFinishPlaying(this, notification);
		}
	}
}
