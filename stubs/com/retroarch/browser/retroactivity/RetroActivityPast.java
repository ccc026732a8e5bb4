/*
 * Stand-in for the RetroArch game screen of Android before 3.0 (SDK 11), which can't be had here:
 * the same stand-in game as RetroActivityFuture.
 */
package com.retroarch.browser.retroactivity;

public class RetroActivityPast extends RetroActivityFuture
{
}
