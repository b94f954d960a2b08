/*
 * Stand-in for the JieLi media codec's description of a converted picture; nothing reads it.
 */
package com.jieli.media.codec.bean;

public class MediaMeta {
}
