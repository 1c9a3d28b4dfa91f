package FACS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

public class UserTools {
    public static final int NO_PERM = 0, VIEW_PERM = 1, EDIT_PERM = 2, ADMIN_PERM = 3; 
    public static final int MAX_PERM = 3;
    private static final String COOKIE_NAME = "User"; 
    private static final int COOKIE_MAX_AGE = 10; // 10 hour
    private static final String EXPTS_FILE = "expts.txt";
    private static final String PASS_FILE = "pass.txt";
    private static final String LOG_FILE = "user_log.txt"; 
    public static final String EVERYONE = "Everyone";
    public static final String SAMPLE_DIR = "Sample";
    // chiave della firma dei cookie di login, nuova a ogni avvio del server
    private static final byte[] COOKIE_KEY = new SecureRandom().generateSeed(32);
    
    /**
     * Controlla che l'user è loggato oppure no 
     */
    public static boolean isLoggedIn(Cookie[] cookies){
        if(getUser(cookies) != null) return true;
        return false;
    }
    
    /**
     * Controlla che l'user sia diverso da Null se è così ritorna il valore dell'User,
     * solo se il cookie porta la firma data da getCookie
     */
    public static String getUser(Cookie[] cookies){
        if(cookies == null) return null;
        for(int i=0; i<cookies.length; i++){
            if(cookies[i].getName().equals(COOKIE_NAME)){
                String value = cookies[i].getValue();
                int sep = value.lastIndexOf(':');
                if(sep < 0) return null;
                String user = value.substring(0, sep);
                if(!MessageDigest.isEqual(sign(user).getBytes(), value.substring(sep + 1).getBytes())) return null;
                return user;
            }
        }            
        return null;
    }
    
    /**
     * Firma HMAC-SHA256 del nome utente, in esadecimale
     */
    private static String sign(String user){
        try{
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(COOKIE_KEY, "HmacSHA256"));
            return new BigInteger(1, mac.doFinal(user.getBytes("UTF-8"))).toString(16);
        }catch(GeneralSecurityException | IOException e){
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Questo elemento verifica la user e password nel file pass.txt 
     * @param ip è l'indirizzo IP 
     * @param ROOT è il percorso del file 
     * @param user è l'utente che tenta di accedere 
     * @param pass è la password dell'utente 
     * I dati forniti verranno controllato nel file e se sono uguali si può autenticare
     * altrimenti non si pò autenticare. Se l'utente è anonymous si può accedere 
     * @return true se l'utente si può autenticare e false in caso contrario 
     */
    public static boolean authenticate(String ip, String ROOT, String user, String pass){
        log(ip, ROOT, user, pass);
        if(user.equals("anonymous")) return true;
        try{
            BufferedReader br = new BufferedReader(new FileReader(new File(ROOT, PASS_FILE)));
            String line;
            while((line=br.readLine()) != null){
                String[] pcs = line.split("\t");
                if(pcs[0].equals(user)){
                    br.close();
                    if(pcs[1].equals(pass)) return true;
                    return false;
                }
            }
            br.close();
        }catch(IOException ioe){ioe.printStackTrace();}
        return false;
    }
    
    /**
     * Scrive su un file nome "user_log.txt" 
     * @param ip è l'indirizzo IP
     * @param ROOT è il percorso de file 
     * @param user è l'utente che tenta di accedere 
     * @param pass è la password dell'utente (non viene scritta nel log)
     */
    public static void log(String ip, String ROOT, String user, String pass){
        try{
            FileWriter fw = new FileWriter(new File(ROOT, LOG_FILE), true);
            fw.write("["+new java.util.Date().toString()+"]\t"+ip+"\t"+user+"\n");
            fw.flush();
            fw.close();
        }catch(IOException ioe){ioe.printStackTrace();}
    }
    
    /**
     * @param ROOT è il percorso per l'accesso al file 
     * @return la vector out con i nomi utente. 
     * Il file viene letto riga per riga e il primo campo di ogni riga viene inserito in out 
     */
    public static Vector getAllUsers(String ROOT){
        Vector out = new Vector();
        try{
            BufferedReader br = new BufferedReader(new FileReader(new File(ROOT, PASS_FILE)));
            String line;
            while((line=br.readLine()) != null){
                String[] pcs = line.split("\t");
                out.add(pcs[0]);
            }
            br.close();
        }
        catch(IOException ioe){ioe.printStackTrace();}
        return out;
    }
    
    /**
     * Aggiunge un user: se la sua directory esiste già o l'user è già nel file pass.txt
     * viene restituito "false".
     * Altrimenti scrive user e password sul file pass.txt e crea la directory dell'utente     
     *@return true se la directory dell'utente è stata creata 
     */
    public static boolean addUser(String ROOT, String user, String pass){
        File directory = new File(ROOT, user);
        if(directory.exists()) return false;
        try{
            File passfile = new File(ROOT, PASS_FILE);
            if(passfile.exists()){
                BufferedReader br = new BufferedReader(new FileReader(passfile));
                String line;
                while((line=br.readLine()) != null){
                    String[] pcs = line.split("\t");
                    if(pcs[0].equals(user)){
                        br.close();
                        return false;
                    }
                }
                br.close();
            }
            FileWriter writer = new FileWriter(passfile, true);
            writer.write(user+"\t"+pass+"\n");
            writer.flush();
            writer.close();
            
            if(directory.mkdir()) return true;
        }
        catch(IOException ioe){ioe.printStackTrace();}
        return false;
    }
    
    /** 
     * Rimuove un user dal file pass.txt riscrivendo il file senza le sue righe 
     * @return true se l'user era presente nel file, false altrimenti o in caso di errore
     */
    public static boolean deleteUser(String ROOT, String user){
        Vector lines = new Vector();
        boolean exists = false;
        try{
            File passfile = new File(ROOT, PASS_FILE);
            BufferedReader br = new BufferedReader(new FileReader(passfile));
            String line;
            while((line=br.readLine()) != null){
                String[] pcs = line.split("\t");
                if(!pcs[0].equals(user)){
                    lines.add(line);
                }
                else{
                    exists = true;
                }
                
            }
            br.close();
            
            if(!passfile.delete()) return false;
            
            PrintWriter writer = new PrintWriter(passfile);
            for(int i=0; i<lines.size(); i++){
                writer.println(lines.elementAt(i)); 
            }
            writer.flush();
            writer.close();    
            return exists;
        }catch(IOException ioe){ioe.printStackTrace();}    
        return false;
    }
    
    /**
     * In questo elemento viene cancellata la directory se esiste 
     * @param dir è il file che contiene l'utente
     * @return true se la directory è stata cancellata
     */
    public static boolean deleteDirectory(File dir){
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return dir.delete();
    }
    
    /**
     * Crea il cookie di login 
     * @param user 
     * @return cookie con l'utente e la sua firma, settato ad un valore massimo di 10 ore
     */
    public static Cookie getCookie(String user){
        Cookie cookie = new Cookie(COOKIE_NAME, user + ":" + sign(user));
        cookie.setMaxAge(60 * 60 * COOKIE_MAX_AGE);
        return cookie;
    }
    
    /**
     * @return un cookie null oppure il cookie di login con durata azzerata
     * */
    public static Cookie getEatenLoginCookie(Cookie[] cookies){
        if(cookies == null) return null;
        for(int i=0; i<cookies.length; i++){
            if(cookies[i].getName().equals(COOKIE_NAME)){
                cookies[i].setMaxAge(0); 
                return cookies[i];
            }
        }            
        return null;
    }
    
    /**
     * Controlla se il nome utente inizia con "anonymous_" 
     * @param ROOT percorso della directory
     * @param user nome utente
     * @return true quando il nome utente inizia con "anonymous_" 
     */
    public static boolean isGhostUser(String ROOT, String user){
        if(user.startsWith("anonymous_")) return true;
        return false;
    }
    
    /**
     * Ricerca degli esperimenti visibili da un utente 
     * @param ROOT è il percorso per il caricamento di un file 
     * @param user è il nome dell'utente 
     * @return hashtable che associa a ogni proprietario gli esperimenti visibili all'utente 
     */
    public static Hashtable getVisibleExpts(String ROOT, String user){
        Hashtable out = new Hashtable();
        File userDir = new File(ROOT, user);
        if(userDir.exists() && userDir.isDirectory()){
            String[] files = userDir.list();
            Vector v = new Vector();
            for(int i=0; i<files.length; i++) v.add(files[i]);
            out.put(user, v);
        }
        File sampleDir = new File(ROOT, SAMPLE_DIR);
        if(sampleDir.exists() && sampleDir.isDirectory()){
            String[] files = sampleDir.list();
            Vector v = new Vector();
            for(int i=0; i<files.length; i++) v.add(files[i]);
            out.put(SAMPLE_DIR, v);
        }
        try{
            BufferedReader br = new BufferedReader(new FileReader(new File(ROOT, EXPTS_FILE)));
            String line;
            while((line=br.readLine()) != null){
                String[] pcs = line.split("\t");
                if(!pcs[0].equals(user)){
                    if(listed(pcs[2], user) || 
                        listed(pcs[3], user) || 
                        listed(pcs[4], user) || 
                        listed(pcs[2], EVERYONE) || 
                        listed(pcs[3], EVERYONE)){
                        append(out, pcs[0], pcs[1]);
                    }
                }
            }
            br.close();
        }catch(IOException ioe){ioe.printStackTrace();}
        return out;
    }
    
    /**
     * Controlla se l'esperimento appartiene ai campioni 
     * @param expt 
     * @return true quando il percorso dell'esperimento inizia con "Sample" 
     * false altrimenti 
     */
    public static boolean isSampleExperiment(String expt){
        if(expt.startsWith(SAMPLE_DIR)) return true;
        return false;
    }
    
    /**
     *Ricerca alla lettura/modifica/permesso di un utente  
     * @param expt 
     * @param ROOT
     * @param user 
     * @return 3, 2, 1, 0 
     */
    public static int getUserPermission(String expt, String ROOT, String user){
        String[] pcs = expt.split("/");
        if(pcs[0].equals(user)) return ADMIN_PERM;
        try{
            BufferedReader br = new BufferedReader(new FileReader(new File(ROOT, EXPTS_FILE)));
            String line;
            while((line=br.readLine()) != null){
                String[] linepcs = line.split("\t");
                if(linepcs[0].equals(pcs[0]) && linepcs[1].equals(pcs[1])){
                    br.close();
                    if(listed(linepcs[4], user)) return ADMIN_PERM;
                    if(listed(linepcs[3], user) ||
                       listed(linepcs[3], EVERYONE)) return EDIT_PERM;
                    if(listed(linepcs[2], user) ||
                       listed(linepcs[2], EVERYONE)) return VIEW_PERM;
                    return NO_PERM;
                }
            }
            br.close();
        }catch(IOException ioe){ioe.printStackTrace();}
        return NO_PERM;
    }
    
    /**
     *Ricerca degli utenti di un esperimento a seconda del permesso richiesto
     * @param ROOT
     * @param expt
     * @param perm
     * @return vector 
     */
    public static Vector getUsers(String ROOT, String expt, int perm){
        Vector out = new Vector();
        String pcs[] = expt.split("/"); 
        try{
            BufferedReader br = new BufferedReader(new FileReader(new File(ROOT, EXPTS_FILE)));
            String line;
            while((line=br.readLine()) != null){
                String[] linepcs = line.split("\t");
                if(linepcs[0].equals(pcs[0]) && linepcs[1].equals(pcs[1])){
                    String users = "";
                    if(perm == ADMIN_PERM) users = linepcs[4]; 
                    else if(perm == EDIT_PERM) users = linepcs[3]; 
                    else if(perm == VIEW_PERM) users = linepcs[2];
                    String[] u = users.split(",");
                    for(int i=0; i<u.length; i++){
                        out.add(u[i]);
                    }
                    break;
                }
            }
            br.close();
        }catch(IOException ioe){ioe.printStackTrace();}
        return out;
    }
    
    /**
     * Salva nel file expts.txt gli utenti autorizzati per un esperimento 
     * @param ROOT è il nome del percorso 
     * @param expt è l'esperimento nella forma proprietario/nome 
     * @param view sono gli utenti autorizzati alla lettura 
     * @param edit sono gli utenti autorizzati alla modifica 
     * @param admin sono gli utenti amministratori 
     */
    public static void saveUsers(String ROOT, String expt, String[] view, String[] edit, String[] admin){
        String[] pcs = expt.split("/");
        Vector lines = new Vector();
        File f = new File(ROOT, EXPTS_FILE);
        boolean found = false;
        try{
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            String line;
            while((line=raf.readLine()) != null){
                String[] linepcs = line.split("\t");
                if(linepcs[0].equals(pcs[0]) && linepcs[1].equals(pcs[1])){
                    found = true;
                    linepcs[2] = nonzero(join(view, ","));
                    linepcs[3] = nonzero(join(edit, ","));
                    linepcs[4] = nonzero(join(admin, ","));
                    line = join(linepcs, "\t");
                }
                lines.add(line);
            }
            raf.close();
        }catch(IOException ioe){ioe.printStackTrace();}
        
        if(!found){
            String[] linepcs = new String[5];
            linepcs[0] = pcs[0];
            linepcs[1] = pcs[1];
            linepcs[2] = nonzero(join(view, ","));
            linepcs[3] = nonzero(join(edit, ","));
            linepcs[4] = nonzero(join(admin, ","));
            String line = join(linepcs, "\t");
            lines.add(line);
        }
            
        try{
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            // the new content may be shorter than the old one
            raf.setLength(0);
            for(int i=0; i<lines.size(); i++){
                raf.writeBytes(lines.elementAt(i)+"\n");
            }
            raf.close();
        }catch(IOException ioe){ioe.printStackTrace();}
    }
    
    /**
     * Aggiunge value al vector associato a key, creandolo se non esiste 
     * @param h è la hashTable 
     * @param key 
     * @param value 
     */
    private static void append(Hashtable h, String key, String value){
        if(h.containsKey(key)){
            Vector v = (Vector)h.get(key);
            v.add(value);   
        }else{
            Vector v = new Vector();
            v.add(value);
            h.put(key, v);
        }
    }
    
    /**
     * Controlla se user è uno degli utenti della lista separata da virgole
     */
    private static boolean listed(String users, String user){
        return ("," + users + ",").contains("," + user + ",");
    }
    
    /**
     * Unisce gli elementi separandoli con glue 
     * @param pcs
     * @param glue
     */
    private static String join(String[] pcs, String glue){
        StringBuffer b = new StringBuffer();
        for(int i=0; i<pcs.length; i++){
            b.append(pcs[i]);
            if(i != pcs.length - 1) b.append(glue);
        }
        return b.toString();
    }
    
    /**
     * Ritorna "," se la stringa è vuota, altrimenti la stringa stessa 
     * @param in
     */
    private static String nonzero(String in){
        if(in.equals("")){
            return ",";
        }else{
            return in; 
        }
    }
}
