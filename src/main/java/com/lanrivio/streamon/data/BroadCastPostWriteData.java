package com.lanrivio.streamon.data;

/**
 * Response to writing the live post. It carries the same post as VideoData, whose Result holds
 * item_no; being a subtype lets the service hand it on wherever a VideoData is expected.
 */
public class BroadCastPostWriteData extends VideoData {
}
