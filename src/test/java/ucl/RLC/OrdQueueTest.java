/*
 * Once full at 4, ordQueue must drop the lowest value when a fifth is inserted, then extract the
 * rest by ascending value, then null.
 */
package ucl.RLC;

import static org.junit.Assert.*;

import org.junit.Test;

public class OrdQueueTest {

	@Test
	public void extractsInOrderOfValueAndDropsTheLowestWhenFull() {
		ordQueue q = new ordQueue(4);
		q.insert("c", 3);
		q.insert("a", 1);
		q.insert("d", 4);
		q.insert("b", 2);
		q.insert("e", 5);
		assertEquals(4, q.length());
		for (String s : new String[] { "b", "c", "d", "e" })
			assertEquals(s, q.extract());
		assertNull(q.extract());
	}
}
