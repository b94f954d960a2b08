/*
 * Stand-in for the JieLi DV SDK's stream base type (com.jieli.lib.dv.control.player.Stream), which
 * no registry serves: the type the recorders and photo captures are built on.
 */
package com.jieli.lib.dv.control.player;

public abstract class Stream {
}
