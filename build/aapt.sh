#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes into
# target/classes, compiles src/main/res with the libraries' resources through Debian's aapt
# (R for the app and for each library, and the resource package), and tells Robolectric where
# the manifest and the resource package are.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aars"; gen="$target/generated-sources/r"; framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(); packages=()
for aar in "$aars"/*.aar; do
	dir="${aar%.aar}/"
	[ -d "$dir" ] && [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
	for jar in "$dir"classes.jar "$dir"libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"; fi
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		# aapt v1 rejects <id name="..."/> inside <resources>.
		grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
	--auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/meltanex.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/meltanex.ap_
android_custom_package=com.meltanex
EOF
