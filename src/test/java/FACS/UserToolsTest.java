/*
 * Exercises UserTools on a temporary root: adding, authenticating and deleting users, granting
 * per-experiment rights with saveUsers and reading them back, and making and checking login
 * cookies.
 */
package FACS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.Cookie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsAuthenticatesSharesAndDeletesUsers() throws Exception {
        String root = tmp.getRoot().getAbsolutePath();
        assertTrue(UserTools.addUser(root, "alice", "secret"));
        assertTrue(UserTools.addUser(root, "bob", "pw"));
        // Adding an existing name is refused.
        assertFalse(UserTools.addUser(root, "bob", "other"));
        assertTrue(UserTools.authenticate("127.0.0.1", root, "alice", "secret"));
        assertFalse(UserTools.authenticate("127.0.0.1", root, "alice", "wrong"));
        // Authentication attempts leave entries in user_log.txt under the root.
        assertTrue(new File(root, "user_log.txt").length() > 0);

        new File(root, "alice/exp1").mkdir();
        // The three arrays grant rights by position: bob in the first array gets VIEW_PERM, and in
        // the second array (below) he gets EDIT_PERM.
        UserTools.saveUsers(root, "alice/exp1", new String[] {"bob"}, new String[0], new String[0]);
        assertEquals(UserTools.VIEW_PERM, UserTools.getUserPermission("alice/exp1", root, "bob"));
        // The owner, the first path element, has ADMIN_PERM without being listed.
        assertEquals(UserTools.ADMIN_PERM, UserTools.getUserPermission("alice/exp1", root, "alice"));
        Hashtable visible = UserTools.getVisibleExpts(root, "bob");
        // getVisibleExpts maps each owner to the list of that owner's experiments the user can
        // see.
        assertEquals(Arrays.asList("exp1"), visible.get("alice"));
        // a name inside another user's name gets none of that user's rights
        assertEquals(UserTools.NO_PERM, UserTools.getUserPermission("alice/exp1", root, "bo"));
        assertEquals(null, UserTools.getVisibleExpts(root, "bo").get("alice"));

        // saving again replaces the experiment's line
        UserTools.saveUsers(root, "alice/exp1", new String[0], new String[] {"bob"}, new String[0]);
        assertEquals(UserTools.EDIT_PERM, UserTools.getUserPermission("alice/exp1", root, "bob"));
        // With all three arrays empty, bob has no rights and exp1 is no longer visible to him.
        UserTools.saveUsers(root, "alice/exp1", new String[0], new String[0], new String[0]);
        assertEquals(UserTools.NO_PERM, UserTools.getUserPermission("alice/exp1", root, "bob"));
        assertEquals(null, UserTools.getVisibleExpts(root, "bob").get("alice"));

        assertTrue(UserTools.deleteUser(root, "bob"));
        assertFalse(UserTools.authenticate("127.0.0.1", root, "bob", "pw"));
        // bob is gone from the user list, leaving only alice.
        assertEquals(Arrays.asList("alice"), UserTools.getAllUsers(root));
    }

    @Test
    public void loginCookieNamesOnlyTheUserItWasMadeFor() {
        Cookie login = UserTools.getCookie("alice");
        assertEquals("alice", UserTools.getUser(new Cookie[] {login}));
        assertEquals(null, UserTools.getUser(new Cookie[] {new Cookie("User", "bob")}));
        // This keeps alice's cookie value after its first five characters, the length of "alice",
        // and puts "bob" in front; getUser must reject it, just as it rejects a cookie holding
        // only a name.
        assertEquals(null, UserTools.getUser(new Cookie[] {new Cookie("User", "bob" + login.getValue().substring(5))}));
    }
}
