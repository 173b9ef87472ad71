/*
 * Stand-in for the failover group manager library (libutgrpmgr): JNI natives of
 * auth.utauthd.GroupManager for a group made of just this one host.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char host[256];

static const char *hostname(void)
{
	if (gethostname(host, sizeof host - 1) < 0)
		strcpy(host, "localhost");
	return host;
}

/*
 * Walks the IPv4 interfaces that are up (skipping loopback if noloop); copies the name and
 * address of the j-th into name/addr and returns the number of interfaces seen.
 */
static int intf(int j, int noloop, char *name, char *addr)
{
	struct ifaddrs *ifs, *p;
	int n = 0;

	if (getifaddrs(&ifs) < 0)
		return 0;
	for (p = ifs; p != NULL; p = p->ifa_next) {
		if (p->ifa_addr == NULL || p->ifa_addr->sa_family != AF_INET ||
		    !(p->ifa_flags & IFF_UP) || (noloop && (p->ifa_flags & IFF_LOOPBACK)))
			continue;
		if (n++ == j) {
			snprintf(name, 64, "%s", p->ifa_name);
			inet_ntop(AF_INET, &((struct sockaddr_in *)p->ifa_addr)->sin_addr, addr, 64);
		}
	}
	freeifaddrs(ifs);
	return n;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupManager(JNIEnv *env, jclass c)
{
	char s[320];
	snprintf(s, sizeof s, "GroupManager: single host group (%s)", hostname());
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumHosts(JNIEnv *env, jclass c)
{
	return 1;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupHostLine(JNIEnv *env, jclass c, jint i)
{
	char s[320];
	snprintf(s, sizeof s, "host %s\n", hostname());
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumIfs(JNIEnv *env, jclass c, jint i)
{
	char name[64], addr[64];
	return intf(-1, 0, name, addr);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupIntfLine(JNIEnv *env, jclass c, jint i, jint j)
{
	char name[64] = "none", addr[64] = "0.0.0.0", s[160];
	intf(j, 0, name, addr);
	snprintf(s, sizeof s, "intf %s %s\n", name, addr);
	return (*env)->NewStringUTF(env, s);
}

/* copies a Java string into buf; null gives "" */
static char *str(JNIEnv *env, jstring js, char *buf, int len)
{
	const char *p;
	buf[0] = '\0';
	if (js != NULL && (p = (*env)->GetStringUTFChars(env, js, NULL)) != NULL) {
		snprintf(buf, len, "%s", p);
		(*env)->ReleaseStringUTFChars(env, js, p);
	}
	return buf;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_sessionList(JNIEnv *env, jclass c, jstring token, jstring addr)
{
	char t[256], a[64], s[640];
	str(env, token, t, sizeof t);
	str(env, addr, a, sizeof a);
	snprintf(s, sizeof s, "%s %s%s%s\n", t, hostname(), a[0] ? " " : "", a);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_whichServer(JNIEnv *env, jclass c, jstring token,
	jstring ipAddress, jstring authIpa)
{
	char a[64], name[64];
	/* else this host's first non-loopback address */
	if (str(env, authIpa, a, sizeof a)[0] == '\0' && intf(0, 1, name, a) == 0)
		strcpy(a, "127.0.0.1");
	return (*env)->NewStringUTF(env, a);
}
