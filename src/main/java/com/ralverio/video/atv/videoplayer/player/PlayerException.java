/*
 * Checked exception with no fields, relying on the implicit no-argument constructor.
 */
package com.ralverio.video.atv.videoplayer.player;

public final class PlayerException extends Exception {
}
