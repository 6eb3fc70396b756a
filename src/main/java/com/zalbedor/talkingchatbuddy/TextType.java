/*
 * Kinds of chat lines; showText picks the text colour from them.
 */
package com.zalbedor.talkingchatbuddy;

public enum TextType {
	UserInput, RobotReply, SystemError, WelcomeMsg;
}
