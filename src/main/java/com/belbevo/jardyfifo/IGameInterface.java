/*
 * Declares a handle-based API: a named start call returns an int handle that the stop, status,
 * read, write and wait calls take back, plus a separate start, stop and existence check keyed by
 * instance name.
 */
package com.belbevo.jardyfifo;

public interface IGameInterface {

	public int InterfaceFifoClnStart(String socketName);

	public void InterfaceFifoStop(int sockfd);

	public int InterfaceFifoStatus(int sockfd);

	public String InterfaceFifoRead(int sockfd);

	public int InterfaceFifoWrite(int sockfd, String msg);

	/**
	 * 等待消息
	 * 
	 * @param sockfd
	 * @param time
	 */
	public int InterfaceFifoWaitMsg(int sockfd, long time);

	/**
	 * This check and its start and stop counterpart take an instance name, not a handle from the
	 * read and write calls.
	 */
	public int GamezoneExistCheckStart(String InstanceName);

	public void GamezoneExistCheckStop(int sockfd);

	public int GamezoneCheckIsExist(String InstanceName);
}
