/**
 * A doubly linked list of ints with head and tail links, a public node count and a cursor for
 * stepping through the nodes. Lookups and cursor moves return -1 when there is no node to read, so
 * a stored -1 looks the same as a miss. append, insert, removeAt and clear set the cursor back to
 * null. removeCursor instead moves the cursor back to the removed node's predecessor, so a
 * moveNext loop can delete as it goes.
 */
public final class IntLinkedList {
    
    static final class Node {
        
        int value;
        Node next;
        Node prev;
        
        Node(int i) {
            value = i;
        }
    }
    
    /**
     * Node count. Each add or remove keeps it in step. Because it is public, outside code can
     * change it, and get, insert and getLast rely on it.
     */
    public int size = 0;
    
    private Node head;
    private Node tail;
    /**
     * Null means "before the first node". The next moveNext then starts at head.
     */
    private Node cursor;
    
    public final int getLast() {
        // On an empty list this is get(-1), which returns -1.
        return get(size - 1);
    }
    
    public final void append(int value) {
        Node node = new Node(value);
        if (head != null) {
            // Finds the last node by walking from head, so appending costs time in proportion to
            // the list length. tail ends on the same node.
            Node prev = head;
            while (prev.next != null) {
                prev = prev.next;
            }
            prev.next = node;
            node.prev = prev;
            tail = node;
        } else {
            tail = head = node;
        }
        size++;
        cursor = null;
    }
    
    public final void insert(int index, int value) {
        // A negative index is ignored and the list is left unchanged.
        if (index < 0) {
            return;
        }
        Node ptr = head;
        
        Node node = new Node(value);
        if (head == null) {
            tail = head = node;
            size++;
            cursor = null;
            return;
        }
        // An index at or past size appends. For example, insert(7, x) on 3 nodes puts x after the
        // tail.
        if (index >= size) {
            node.prev = tail;
            tail.next = node;
            node.next = null;
            tail = node;
            size++;
            cursor = null;
            return;
        }
        
        // ptr ends on the node now at index, and the new node goes in front of it. For example,
        // index 0 leaves node.prev null, so the new node becomes head.
        for (int i = 0; i < index; i++) {
            ptr = ptr.next;
        }
        
        node.prev = ptr.prev;
        ptr.prev = node;
        node.next = ptr;
        
        if (node.prev != null) {
            node.prev.next = node;
        } else {
            head = node;
        }
        
        size++;
        cursor = null;
    }
    
    public final int get(int index) {
        if (index < 0) {
            return -1;
        }
        Node ptr = head;
        // The loop stops early at the end of the list. For example, get(5) on 3 nodes ends with
        // ptr null and returns -1.
        for (int i = 0; i < index && ptr != null; i++) {
            ptr = ptr.next;
        }
        
        return (ptr != null) ? ptr.value : -1;
    }
    
    public final int getPrevious() {
        if (cursor == null) {
            return -1;
        }
        // Returns -1 both when the cursor is unset and when it sits on head.
        return (cursor.prev == null) ? -1 : cursor.prev.value;
    }
    
    public final int peekTail() {
        return tail == null ? -1 : tail.value;
    }
    
    public final int removeAt(int index) {
        Node node = head;
        
        if (size > 0) {
            // With a single node, the index is not used and that node's value is returned.
            if (size == 1) {
                head = tail = null;
            } else {
                // Expects 0 <= index < size. The walk does not check for the end of the list.
                for (int i = 0; i < index; i++) {
                    node = node.next;
                }
                if (node.prev != null) {
                    node.prev.next = node.next;
                } else {
                    head = node.next;
                }

                if (node.next != null) {
                    node.next.prev = node.prev;
                } else {
                    tail = node.prev;
                }
            }

            // Clears the removed node's links so it holds no references into the list.
            node.next = null;
            node.prev = null;            
            size--;
            cursor = null;
        }
        
        return node.value;
    }

    /**
     * Removes the cursor node and steps the cursor back to its predecessor (null for the head), so
     * moveNext continues with the node after the removed one.
     */
    public final int removeCursor() {
        if (cursor == null) {
            return -1;
        }
        if (cursor == head) {
            // removeAt also nulls the cursor, which is the head's predecessor, so both paths leave
            // the cursor the same way.
            return removeAt(0);
        }
        Node node = cursor;
        // The cursor is not head here, so prev is non-null.
        node.prev.next = node.next;
        if (node.next != null) {
            node.next.prev = node.prev;
        } else {
            tail = node.prev;            
        }
        cursor = node.prev;        
        node.next = null;
        node.prev = null;
        size--;
        return node.value;
    }
    
    public final void resetCursor() {
        cursor = null;
    }
    
    public final int moveNext() {
        
        // Once the cursor steps past tail it becomes null and -1 is returned. The next call starts
        // again at head.
        if (cursor == null) {
            cursor = head;
        } else {
            cursor = cursor.next;
        }
        
        return (cursor != null) ? cursor.value : -1;
    }

    public final int moveToFirst() {
        cursor = head;
        return head != null ? head.value : -1;     
    }

    public final int moveToLast() {
        cursor = tail;
        return tail != null ? tail.value : -1;     
    }
    
    public final void clear() {
        if (head != null) {
            Node node = head;
            // Cuts the prev and next links of every node, walking forward from head.
            while (true) {
                node.prev = null;
                if (node.next == null) {
                    break;
                }
                node = node.next;
                node.prev.next = null;
            }
            head = tail = null;
            size = 0;
        }
        cursor = null;
    }
}
