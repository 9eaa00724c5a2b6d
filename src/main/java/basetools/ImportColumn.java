package basetools;

/**
 * This class is just a holder for what can be uploaded through a file or and ofent which can be used
 */
public class ImportColumn {
    
      /**
     * Creates a column definition that is not required
     */
    public ImportColumn(DataImportBase parent, String column, String label, String dataType){
        
        // This form leaves required false.
        this.column = column;
        this.label = label;
        this.dataType = dataType;
        
        this.parent = parent;
    }
    
    public ImportColumn(DataImportBase parent, String column, String label, String dataType, boolean required){
        
        this.column = column;
        this.label = label;
        this.dataType = dataType;
        this.required = required;
        
        this.parent = parent;
    }
    
    
    public String column;
    public String label;
    public String dataType;
    public boolean required;
    /**
     * parent is fixed when the object is built.
     */
    final DataImportBase parent;

  
    
}
