#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs (Maven puts no AAR on a
# class path), compiles the resources with Debian's aapt into R classes and a resource APK, and
# points Robolectric at that APK and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aars" "$T/generated-sources/r"

# unpack <list file> <class folder>; prints each AAR's folder
unpack() {
	local list paths dir aar
	[ -f "$1" ] || return 0
	list=$(cat "$1")
	IFS=: read -r -a paths <<< "$list" || true
	for aar in "${paths[@]}"; do
		[ -n "$aar" ] || continue
		dir="$T/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
		if [ ! -f "$dir/.done" ]; then
			rm -rf "$dir" && mkdir -p "$dir"
			unzip -qo "$aar" -d "$dir"
			touch "$dir/.done"
		fi
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d "$2"
		done
		echo "$dir"
	done
}

res_args=(-S src/main/res)
while read -r dir; do
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done < <(unpack "$T/aars-main.txt" "$T/classes")
unpack "$T/aars-test.txt" "$T/test-classes" > /dev/null

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" -A src/main/assets \
	-J "$T/generated-sources/r" -F "$T/resources.ap_" \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garrolor.g_ignitionmobile
EOF
