#!/usr/bin/env bash
# Runs the device client API's jobs against the started server as the devices would (README, "Device client API").
# Loads data.sql into the database (run it once, on a database without these rows), makes the app's key and
# certificate in a temporary folder, and prints each call with its HTTP status and answer.
# Settings: SMC_PORT_OFFSET (0: http://127.0.0.1:8080), SMC_DB_NAME (smc).
set -u
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
cd "$(dirname "$0")"
PORT=$((8080 + ${SMC_PORT_OFFSET:-0})); DB=${SMC_DB_NAME:-smc}; API=http://127.0.0.1:$PORT/client-api
K=$(mktemp -d); trap 'rm -rf "$K"' EXIT
sql() { $SUDO mariadb -uroot "$DB" -e "$1"; }
sed "s/127.0.0.1:8080/127.0.0.1:$PORT/" data.sql | $SUDO mariadb -uroot "$DB"
# the key and certificate of the apps on the devices (a SCEP enrolment stores the certificate on the device row)
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$K/app.key" -out "$K/app.pem" -days 30 -subj /CN=device 2>/dev/null
CERT=$(openssl x509 -in "$K/app.pem" -outform DER | base64 -w0)
sign() { openssl dgst -sha256 -binary "$1" | openssl pkeyutl -sign -inkey "$K/app.key" | base64 -w0; }
cmssign() { openssl cms -sign -binary -in "$1" -signer "$K/app.pem" -inkey "$K/app.key" -outform DER | base64 -w0; }
show() { echo "# $1"; shift; curl -s -w ' [%{http_code}]\n' "$@"; }
app() { show "$1" -X POST -H 'Content-Type: application/json' -H 'Accept: application/vnd.dalvavio-v3+json' \
  -H "mdm-signature: $(sign "$3")" --data-binary @"$3" "$API/1/$2"; }
ios() { show "$1" -X PUT -H "mdm-signature: $(cmssign "$3")" --data-binary @"$3" "$API/$2"; }
# the iPad acknowledges each command of its enrolment with the data the command asks for, until no command follows
ack() { # RequestType CommandUUID
  case $1 in
    DeviceInformation) D='<key>QueryResponses</key><dict><key>DeviceName</key><string>ipad</string><key>OSVersion</key>
<string>12.0</string><key>Model</key><string>iPad</string><key>SerialNumber</key><string>DMPX1234ABCD</string></dict>';;
    ManagedApplicationList) D='<key>ManagedApplicationList</key><dict/>';;
    SecurityInfo) D='<key>SecurityInfo</key><dict><key>HardwareEncryptionCaps</key><integer>3</integer>
<key>PasscodePresent</key><true/></dict>';;
    *) D="<key>$1</key><array/>";;
  esac
  sed -e '/<key>InstalledApplicationList/,$d' -e "s/00000000-0000-000b-0000-000000000008/$2/" ack.plist
  printf '%s\n</dict></plist>\n' "$D"
}

show 'Android: SMC app v2 check-in' -X POST -H 'Content-Type: application/json' -H 'Accept: application/vnd.dalvavio-v2+json' \
  --data '{"token":"TOKEN1","email":"alice@example.com","app_identifier":"smc"}' "$API/enroll/TOKEN1/checkin"
show 'wrong enrolment token' -X POST -H 'Content-Type: application/json' -H 'Accept: application/vnd.dalvavio-v2+json' \
  --data '{"token":"TOKEN2","email":"alice@example.com","app_identifier":"smc"}' "$API/enroll/TOKEN2/checkin"
show 'SCEP GetCACaps' "$API/scep/1?operation=GetCACaps"
echo '# SCEP GetCACert'; curl -s -o /dev/null -w '%{size_download} bytes, %{content_type} [%{http_code}]\n' "$API/scep/1?operation=GetCACert"
show 'SCEP unknown operation' "$API/scep/1?operation=Other"
sql "INSERT INTO deviceproperty (deviceid, propertykey, insertdate, insertedby, tan, type, value) VALUES
  (1, 'Client SMC App certificate', NOW(), 'readme', 0, 'device', '$CERT'), (2, 'Client iOS MDM certificate', NOW(), 'readme', 0, 'device', '$CERT')"
app 'Android: status' status status.json
show 'status of an unknown device' -X POST -H 'Content-Type: application/json' -H 'Accept: application/vnd.dalvavio-v3+json' \
  -H "mdm-signature: $(sign status.json)" --data-binary @status.json "$API/9/status"
sql "INSERT INTO transition (transitionid, insertdate, insertedby, tan, status, transitioncreator, transitiontype, customerid, deviceid)
  VALUES (2, NOW(), 'readme', 0, 2, 'admin', 'uninstall_app', 1, 1);
  INSERT INTO transition_property (transitionid, propertykey, insertdate, insertedby, tan, value) VALUES (2, 'appIdentifier', NOW(), 'readme', 0, 'com.example.notes')"
app 'Android: status with a task' status status.json
app 'Android: the task'"'"'s result' results results.json
app 'Android: user v3' userInformation app.json
app 'Android: certificate hash' certificatehash app.json
TOKEN=$($SUDO mariadb -uroot "$DB" -N -e "SELECT value FROM deviceproperty WHERE deviceid=1 AND propertykey='appDownloadSecurtiyToken'")
show 'app download with the device token (app 99)' "$API/download/app/99?deviceId=1&deviceToken=$TOKEN"
show 'app download with a wrong token' "$API/download/app/99?deviceId=1&deviceToken=wrong"
show 'managed install of app 5' "$API/download/app/5/managed?deviceId=1&deviceToken=$TOKEN"
show 'managed install of app 5 again' "$API/download/app/5/managed?deviceId=1&deviceToken=$TOKEN"
show 'WebDAV listing of managed documents' -X PROPFIND -H 'Depth: 1' -u user:password "$API/webdav/1"
app 'Android: unenrolment' unenroll app.json
ios 'iOS: check-in Authenticate' ios-mdm-checkin/2 authenticate.plist
ios 'iOS: check-in TokenUpdate' ios-mdm-checkin/2 tokenupdate.plist
ios 'iOS: Idle' ios-mdm/2 idle.plist
R=$(ios 'iOS: Acknowledged InstalledApplicationList' ios-mdm/2 ack.plist); echo "$R"
for _ in $(seq 10); do
  R=$(echo "$R" | tr -d '\n\t')
  T=$(echo "$R" | sed -n 's/.*<key>RequestType<\/key><string>\([A-Za-z]*\)<.*/\1/p'); [ -n "$T" ] || break
  ack "$T" "$(echo "$R" | sed -n 's/.*<key>CommandUUID<\/key><string>\([0-9a-f-]*\)<.*/\1/p')" > "$K/ack.plist"
  R=$(ios "iOS: Acknowledged $T" ios-mdm/2 "$K/ack.plist"); echo "$R"
done
show 'iOS: request without signature' -X PUT --data-binary @idle.plist "$API/ios-mdm/2"
show 'Windows: SyncML session' -X POST -H 'Content-Type: application/vnd.syncml.dm+xml' --data-binary @syncml.xml "$API/winphone-mdm/3"
show 'auto-enrolment discovery' "$API/auto-enrollment/1/3f2b8c1e-6a4d-4e0b-9c7f-1d2e3f4a5b6c"
show 'auto-enrolment discovery, unknown group' "$API/auto-enrollment/1/00000000-0000-0000-0000-000000000000"
show 'auto-enrolment, request without Apple signature' -X POST --data-binary @authenticate.plist "$API/auto-enrollment/1/3f2b8c1e-6a4d-4e0b-9c7f-1d2e3f4a5b6c"
UUID=$($SUDO mariadb -uroot "$DB" -N -e "SELECT CONCAT('00000000-0000-0001-0000-', LPAD(HEX(UNIX_TIMESTAMP(insertdate) DIV 1), 12, '0')) FROM device WHERE deviceid=1")
show 'SCEP proxy servlet GetCACaps' "http://127.0.0.1:$PORT/scep/$(echo "$UUID" | tr A-F a-f)/?operation=GetCACaps"
show 'SCEP proxy servlet, unknown device' "http://127.0.0.1:$PORT/scep/00000000-0000-0009-0000-000000000001/?operation=GetCACaps"
sql "SELECT transitionid, transitiontype, status, errorcode, executornode FROM transition ORDER BY transitionid; SELECT deviceid, name, managed FROM device"
