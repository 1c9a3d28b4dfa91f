package FACS;

public class ReadException extends java.io.IOException{
    String message;
    /**
     * Costruttore: crea un'eccezione con il messaggio contenuto in input
     * 
     */
    public ReadException(String message){
        this.message = message;
    }
    
    @Override
    /**
     * Ritorna il messaggio passato al costruttore 
     */
    public String toString(){
        return message;    
    }
}
