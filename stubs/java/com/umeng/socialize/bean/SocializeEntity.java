// Stand-in for the Umeng social SDK's SocializeEntity: the shared item handed to a post listener
// (the app reads nothing from it).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
