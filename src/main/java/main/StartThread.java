package main;

/**
 * Thread for creating the game.
 */
class StartThread extends Thread{
	
	final StartAction action;
	
	StartThread(StartAction a){
		super();
		action = a;
	}
	
	/**
	 * Builds Main off the caller's thread, so its invokeAndWait calls are allowed.
	 */
	public void run(){
		new Main();
	}
}
