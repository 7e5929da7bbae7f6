package hep.aida;

import java.util.ArrayList;
import java.util.List;

/** Replacement for AIDA's tree: holds what a histogram factory made and has not destroyed. */
public class ITree {
	List<Object> objects = new ArrayList<Object>();
}
