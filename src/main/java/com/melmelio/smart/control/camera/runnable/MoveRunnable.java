/*
 * Contract for a Runnable that also reports whether it moves.
 */
package com.melmelio.smart.control.camera.runnable;

public interface MoveRunnable extends Runnable {
    boolean isMove();
}
