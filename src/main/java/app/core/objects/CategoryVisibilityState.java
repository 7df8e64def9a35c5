package app.core.objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Keeps a category's name and visibility as JavaFX properties, so bound controls follow changes,
 * plus a plain order number that is not observable. toString returns the name, which is what a
 * control that renders items by toString will show.
 */
public class CategoryVisibilityState {
	private final StringProperty name = new SimpleStringProperty();
	final public BooleanProperty isVisibleProperty() { return isVisible; }
	/**
	 * Starts false, so the one-argument constructor yields a hidden category.
	 */
	private final BooleanProperty isVisible = new SimpleBooleanProperty();
	 public final StringProperty nameProperty()
	 {
	        return this.name;
	 }
	 public String getName()
	 {
	        return this.nameProperty().get();
	 }
	 public void setName(final String name)
	 {
	        this.nameProperty().set(name);
	 }

	 public boolean isVisible()
	 {
	        return this.isVisibleProperty().get();
	 }
	 
   public void setVisible(boolean isVisible)
   {
          this.isVisibleProperty().set(isVisible);
   }
   
   /**
    * Plain int defaulting to 0; changing it fires no property listeners.
    */
   private int orderNumber = 0;
   
   public int getOrderNumber()
   {
     return orderNumber; 
   }
   
   public void setOrderNumber(int orderNumber)
   {
     this.orderNumber = orderNumber;
   }

	    public CategoryVisibilityState(String firstname) {
	    	setName(firstname);
	    }
	    public CategoryVisibilityState(String name, boolean isVisible) {
	    	setName(name);
	    	setVisible(isVisible);
	    }
	    
	    public String toString() {
	    	return getName();
	    }
}
