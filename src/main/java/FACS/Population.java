package FACS;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class Population implements java.io.Serializable, java.lang.Cloneable {
    private static final long serialVersionUID = 1L;
    String name;
    Vector gates;
    Vector files;
    boolean comp;
    
    /**
     * Creazione un oggetto vuoto 
     */
    public Population(){}
    
    /**
     *Creazione un oggetto population che conterrà 
     * nome, gates, file 
     */
    public Population(String name, Vector gates, Vector files, boolean comp){
    	
        this.name = name;
        this.gates = gates;
        this.files = files;
        this.comp = comp;
    }
    
    /**
     * @return una stringa in base se è stata compensata o no 
     * se è stato compensato non sarà aggiunto nient'altro 
     * Se non è stato compensato viene aggiunto alla stringa (No Comp)
     * Attraverso getName si chiama population.getName() che ritorna name.
     */
    @Override
    public String toString(){
        if(comp) return getName();
        return getName() + " (No Comp)";
    }
    
    /**
     * @return un nuovo Population costruito con i dati di questo oggetto però il parametro comp settato a true
     */
    public Population deriveCompensated(){
        return new Population(name, gates, files, true);
    }
    
    /**
     * * @param name = nome
     */
    public void setName(String name){
        this.name = name;
    }
    
    /**
     * 
     *  @param gates
     */
    public void setGates(Vector gates){
        this.gates = gates;
    }
    
    /**
     * 
     * @param files 
     */
    public void setFiles(Vector files){
        this.files = files;
    }
    
    /**
     * Questo è il tipo di compensaztione utilizzata 
     * @param comp indica se è stata compensata oppure no 
     */
    public void setComp(boolean comp){
        this.comp = comp;
    }
    
    /**
     * 
     * @return name
     */
    public String getName(){
        return this.name;
    }
    
    /**
     * 
     *@return gates
     * */
    public Vector getGates(){
        return this.gates;
    }
    
    /**
     * 
     * @return files 
     */
    public Vector getFiles(){
        return this.files;
    }
    
    /**
     * 
     *@return comp
     *  */
    public boolean isComp(){
        return this.comp;
    }
    
    /**
     * Ritorna una copia con name e comp uguali e i vettori gates e files clonati
     */
    @Override
    public Object clone(){
        return new Population(name, (Vector)gates.clone(), (Vector)files.clone(), comp);
    }
}
