package ucl.RLC;

/**
 * FIFO producer-consumer queue with priorities
 */
class ordQueue
{
    /**
     * Each element pairs its ordering key with the payload it carries.
     */
    class elem {
	int value;
	Object data;
    }

    private elem buf[];
    private int first, next, count, size, target;
    private int readerPri;
    private Thread readerThr;

    /**
     * Constructor. <br>
     * @param size Size of the queue (Warning: element may be lost
     * if an attempt is made to insert an element into an already-full
     * queue!)
     */
    ordQueue(int size) {
	// The target defaults to half the capacity, e.g. size 10 gives target 5.
	this(size, size/2);
    }

    ordQueue(int size, int target) {
	buf = new elem[size];
	first = next = count = 0;
	this.size = size;
	this.target = target;
	readerThr = null;
    }

    // Raises the reader's priority when the queue is above target,
    // lowers it when below
    private void adjPriority() {
	if (readerThr == null)
	    return;
	try {
	    if (count > target)
		readerThr.setPriority( readerPri + 1);
	    else if (count < target)
		readerThr.setPriority( readerPri - 1);
	} catch (Exception e) {}
    }

    /**
     * Extracts an element from the queue (non-blocking).
     * @return The extracted element (null when the queue is empty)
     */
    synchronized Object extract() {
	if (count == 0)
	    return null;
	int i = first;
	count--;
	first = (first+1) % size;
	// The first thread to extract becomes the reader whose priority is tuned. Its base priority is
	// recorded only once.
	if (readerThr == null) {
	    readerThr = Thread.currentThread();
	    readerPri = readerThr.getPriority();
	}
	adjPriority();
	return buf[i].data;
    }

    /**
     * Insert an element in the queue; priority depends on value
     * (lower value first). If the queue is full, it drops the
     * first element (lowest sequence number) in the queue.
     * @param o Object to insert into the queue
     * @param value Sequence number of element
     */
    synchronized void insert(Object o, int value) {
	Defs.DEB("### ordQueue.insert size is "+count);

	// When the queue is full, the element at first (lowest value) is dropped to make room. After
	// the drop, count is size - 1.
	if (count == size) {
	    // It can happen that the reading thread is very
	    // slow and then packets get lost... sorry
	    count--;
	    first = (first+1) % size;
	}

	int i;
	if (count > 0) {
	    // Scans back from the newest element to the last one whose value is not above the new
	    // value. Inserting after it keeps equal values in arrival order.
	    for (i = (next - 1 + size) % size;
		 i != (first - 1 + size) % size;
		 i = (i + size - 1) % size) {
		if (buf[i].value - value <= 0) {
		    break;
		}
	    }
	    // If the scan ran past the front, i lands on first.
	    i = (i+1) % size;
	    // Shifts from the tail backwards so each element is moved before its slot is overwritten.
	    for (int j = next; ((j-i+size)%size) > 0; j = (j - 1 + size) %size) {
		int k = (j - 1 + size) % size;
		buf[j] = buf[k];
	    }
	} else /* count = 0 */
	    i=next;

	buf[i] = new elem();
	buf[i].data = o;
	buf[i].value = value;

	count++;
	next = (next+1) % size;

	try {
	    // Wakes any thread waiting on this queue's monitor.
	    notifyAll();
	} catch (IllegalMonitorStateException ime) {
	    Defs.DEB("We have cought and IllegalMonitorStateException...");
	}

	Defs.DEB("### ordQueue.insert exit size is "+count);

	adjPriority();
    }

    /**
     * Returns the number of elements in the queue.
     * @return the number of elements in the queue.
     */
    synchronized int length() {
	return count;
    }

    /**
     * Walks from first to next and casts every payload to InHeader.
     */
    private void seeQueue() {
	String s = "["+count+"]";
	int i = first;
	while (i-next != 0) {
	    s += "->" + buf[i].value;
	    s += "(" + ((InHeader)buf[i].data).layer + ")";
	    i = (i+1) % size;
	}
	Defs.DEB(s);
    }
}
