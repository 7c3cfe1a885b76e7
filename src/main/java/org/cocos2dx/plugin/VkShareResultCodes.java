/*
 * Result codes for SocialVK reports. SocialWrapper receives each ordinal, so order matters.
 */
package org.cocos2dx.plugin;

public enum VkShareResultCodes {
    Login,
    TokenIsNotValid,
    UserIsVk,
    UserIsNotVk,
    GetFriendsForInvite,
    GetFriendsForInviteError,
    GetFriendsInfo,
    GetFriendsInfoError,
    GetUserInfo,
    GetUserInfoError,
    WakeUpLoginOut,
    WakeUpError;
}
