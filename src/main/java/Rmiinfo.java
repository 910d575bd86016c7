/*
 * Lists the names bound in an RMI registry, using localhost unless an argument gives the server,
 * and exits with status 1 on any failure.
 */
import java.rmi.Naming;

public class Rmiinfo {
	public static void main(String args[]) {
		String url="localhost";
		// Each argument overwrites url, so only the last one counts.
		for (int i=0; i<args.length; i++)
			url="rmi://"+args[i];
		try {
			System.out.println("Server: "+url);
			String names[]=Naming.list(url);
			for (int i=0; i<names.length; i++)
				System.out.println(names[i]);
		} catch (Exception e) {
			System.out.println("rmiinfo: "+e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
