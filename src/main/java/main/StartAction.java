package main;

/**
 * Action for starting the game on a new thread.
 */
class StartAction implements Runnable{
	
	/**
	 * Returns at once and leaves startup to a new StartThread.
	 */
	public void run(){
		Thread t = new StartThread(this);
		t.start();
	}
}
