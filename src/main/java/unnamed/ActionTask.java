/*
 * Runnable that, when run, calls execute on the action of the holder's owner.
 */
package unnamed;

class ActionTask implements Runnable
{
    final IconButtonMouseListener holder;

    ActionTask(IconButtonMouseListener holder)
    {
    	this.holder = holder;
    }

    public void run() {
    	holder.owner.action.execute();
    }
}
